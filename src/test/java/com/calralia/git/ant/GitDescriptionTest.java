/*
 * Runs the GitDescription Ant task inside a fresh Ant project against a temporary repository and
 * reads back the property it is told to set. One test builds a small history with tags of two
 * naming styles and checks the description for several tag patterns; the other checks that the
 * task fails when no repository is given.
 */
package com.calralia.git.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitDescriptionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String describe(File gitDir, String tagPattern) {
        Project project = new Project();
        project.init();
        GitDescription task = new GitDescription();
        task.setProject(project);
        task.setRepositoryName(gitDir.getPath());
        task.setPropertyName("description");
        // A null pattern leaves the task's own pattern in place.
        if (tagPattern != null) {
            task.setTagPattern(tagPattern);
        }
        task.execute();
        return project.getProperty("description");
    }

    @Test
    public void describesHeadByTheMatchingTag() throws Exception {
        try (Git git = Git.init().setDirectory(folder.getRoot()).call()) {
            RevCommit release = git.commit().setMessage("release").setAllowEmpty(true).call();
            git.tag().setName("7.8.4-12").setObjectId(release).setMessage("release").call();
            RevCommit feature = git.commit().setMessage("feature").setAllowEmpty(true).call();
            git.tag().setName("feature-1").setObjectId(feature).setAnnotated(false).call();
            RevCommit head = git.commit().setMessage("fix").setAllowEmpty(true).call();
            // Seven hex digits, the length the expected descriptions end with.
            String id = head.abbreviate(7).name();
            File gitDir = git.getRepository().getDirectory();

            // Only "7.8.4-12" matches the default pattern, and HEAD is two commits past it.
            assertEquals("7.8.4-12-2-g" + id, describe(gitDir, null));
            assertEquals("7.8.4-12-2-g" + id, describe(gitDir, "${tagPattern}"));
            assertEquals("feature-1-1-g" + id, describe(gitDir, "feature-\\d+"));
            // No tag's whole name is made only of digits, so the task is expected to set this
            // fallback text.
            assertEquals("not available", describe(gitDir, "\\d+"));
        }
    }

    @Test(expected = BuildException.class)
    public void failsWithoutRepositoryName() {
        GitDescription task = new GitDescription();
        task.setProject(new Project());
        task.execute();
    }
}
