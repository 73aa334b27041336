/*
 * Applies GitPlugin to a Gradle test project built over a directory, then reads the extra property
 * "git" and its tag list. The tests cover a repository with tags on two branches, a repository
 * without commits, and a directory that is no repository at all, where no such property is
 * expected.
 */
package com.calralia.git.gradle.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Project applyTo(File projectDir) {
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
        project.getPluginManager().apply(GitPlugin.class);
        return project;
    }

    @Test
    public void listsTheTagsReachableFromHead() throws Exception {
        try (Git git = Git.init().setDirectory(folder.newFolder("repo")).call()) {
            RevCommit first = git.commit().setMessage("first").setAllowEmpty(true).call();
            git.tag().setName("1.0.0-1").setObjectId(first).setAnnotated(false).call();
            // The default branch name depends on the Git configuration, so it is read here to
            // switch back to later.
            String main = git.getRepository().getBranch();
            git.checkout().setCreateBranch(true).setName("side").call();
            RevCommit side = git.commit().setMessage("side").setAllowEmpty(true).call();
            git.tag().setName("side-1").setObjectId(side).setAnnotated(false).call();
            git.checkout().setName(main).call();
            // After returning to the first branch, HEAD's history holds "first" and "second" but
            // not "side", so "side-1" must stay out of the list.
            RevCommit second = git.commit().setMessage("second").setAllowEmpty(true).call();
            git.tag().setName("1.0.0-2").setObjectId(second).setMessage("second").call();

            Project project = applyTo(git.getRepository().getWorkTree());
            // Fully qualified because JGit's Git class already owns the simple name in this file.
            List<String> tags = ((com.calralia.git.Git) project.getExtensions().getExtraProperties().get("git")).getTags();
            // Sorted because the test does not fix the order the tags come back in.
            Collections.sort(tags);
            assertEquals(Arrays.asList("1.0.0-1", "1.0.0-2"), tags);
        }
    }

    @Test
    public void noTagsBeforeTheFirstCommit() throws Exception {
        try (Git git = Git.init().setDirectory(folder.newFolder("empty")).call()) {
            Project project = applyTo(git.getRepository().getWorkTree());
            assertEquals(Collections.emptyList(), ((com.calralia.git.Git) project.getExtensions().getExtraProperties().get("git")).getTags());
        }
    }

    @Test
    public void noGitPropertyWithoutRepository() throws Exception {
        Project project = applyTo(folder.newFolder("plain"));
        assertFalse(project.getExtensions().getExtraProperties().has("git"));
    }
}
