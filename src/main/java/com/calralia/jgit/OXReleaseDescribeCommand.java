package com.calralia.jgit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Describes HEAD like "git describe --tags", but only with tags whose short name matches a regular
 * expression: "&lt;tag&gt;-&lt;commits since the tag&gt;-g&lt;abbreviated HEAD id&gt;", or null when
 * no matching tag is reachable from HEAD.
 */
public class OXReleaseDescribeCommand extends GitCommand<String> {

    /**
     * Matches release tags such as "7.8.4-12".
     */
    private static final String DEFAULT_PATTERN = "\\d+\\.\\d+\\.\\d+-\\d+";

    private Pattern tagPattern = Pattern.compile(DEFAULT_PATTERN);

    private boolean longDescription;

    public OXReleaseDescribeCommand(Repository repository) {
        super(repository);
    }

    /**
     * Sets the regular expression that a tag's whole short name must match.
     */
    public OXReleaseDescribeCommand setTagPattern(String tagPattern) {
        this.tagPattern = Pattern.compile(tagPattern);
        return this;
    }

    /**
     * With true, a HEAD that stands on the tag is described as "&lt;tag&gt;-0-g&lt;id&gt;" rather
     * than "&lt;tag&gt;".
     */
    public OXReleaseDescribeCommand setLong(boolean longDescription) {
        this.longDescription = longDescription;
        return this;
    }

    @Override
    public String call() throws GitAPIException {
        checkCallable();
        setCallable(false);
        RevWalk walk = new RevWalk(repo);
        try {
            ObjectId headId = repo.resolve(Constants.HEAD);
            if (headId == null) {
                throw new RefNotFoundException("No commit to describe: " + Constants.HEAD);
            }
            RevCommit head = walk.parseCommit(headId);

            // Matching tags by the id they peel to; a lightweight tag has no peeled id.
            Map<ObjectId, String> tags = new HashMap<ObjectId, String>();
            for (final Ref r : repo.getRefDatabase().getRefsByPrefix(Constants.R_TAGS)) {
                String name = Repository.shortenRefName(r.getName());
                if (tagPattern.matcher(name).matches()) {
                    ObjectId key = repo.peel(r).getPeeledObjectId();
                    tags.put(key == null ? r.getObjectId() : key, name);
                }
            }

            List<RevCommit> tagged = new ArrayList<RevCommit>();
            RevCommit candidate;
            walk.markStart(head);
            while ((candidate = walk.next()) != null) {
                if (tags.containsKey(candidate)) {
                    tagged.add(candidate);
                }
            }

            // The nearest tag is the one with the fewest commits reachable from HEAD but not from it.
            RevCommit nearest = null;
            int nearestCount = Integer.MAX_VALUE;
            for (RevCommit tag : tagged) {
                walk.reset();
                walk.markStart(head);
                walk.markUninteresting(tag);
                int count = 0;
                while (walk.next() != null) {
                    count++;
                }
                if (count < nearestCount) {
                    nearest = tag;
                    nearestCount = count;
                }
            }

            if (nearest == null) {
                return null;
            }
            if (nearestCount == 0 && !longDescription) {
                return tags.get(nearest);
            }
            return tags.get(nearest) + "-" + nearestCount + "-g"
                + walk.getObjectReader().abbreviate(head, Constants.OBJECT_ID_ABBREV_STRING_LENGTH).name();
        } catch (IOException e) {
            throw new JGitInternalException(e.getMessage(), e);
        } finally {
            walk.close();
        }
    }
}
