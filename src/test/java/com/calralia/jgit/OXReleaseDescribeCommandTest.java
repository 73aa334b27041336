/*
 * Checks OXReleaseDescribeCommand on small repositories built in a temporary folder: a HEAD
 * standing on its tag in both output forms, and a choice between two matching tags by distance.
 */
package com.calralia.jgit;

import static org.junit.Assert.assertEquals;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OXReleaseDescribeCommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onTheTagLongAndShort() throws Exception {
        try (Git git = Git.init().setDirectory(folder.getRoot()).call()) {
            RevCommit head = git.commit().setMessage("release").setAllowEmpty(true).call();
            git.tag().setName("7.8.4-12").setObjectId(head).setAnnotated(false).call();

            // Each assertion makes a new command, since call() marks a command as no longer
            // callable.
            assertEquals("7.8.4-12-0-g" + head.abbreviate(7).name(),
                new OXReleaseDescribeCommand(git.getRepository()).setLong(true).call());
            // Without setLong, a count of zero yields the bare tag name.
            assertEquals("7.8.4-12", new OXReleaseDescribeCommand(git.getRepository()).call());
        }
    }

    @Test
    public void theNearerOfTwoMatchingTagsWins() throws Exception {
        try (Git git = Git.init().setDirectory(folder.getRoot()).call()) {
            RevCommit older = git.commit().setMessage("older").setAllowEmpty(true).call();
            RevCommit newer = git.commit().setMessage("newer").setAllowEmpty(true).call();
            // Named so that the older tag sorts last.
            git.tag().setName("7.8.4-9").setObjectId(older).setMessage("older").call();
            // HEAD is one commit past "newer" but two past "older", so 7.8.4-10 with a count of 1
            // is expected.
            git.tag().setName("7.8.4-10").setObjectId(newer).setMessage("newer").call();
            RevCommit head = git.commit().setMessage("fix").setAllowEmpty(true).call();

            assertEquals("7.8.4-10-1-g" + head.abbreviate(7).name(),
                new OXReleaseDescribeCommand(git.getRepository()).call());
        }
    }
}
