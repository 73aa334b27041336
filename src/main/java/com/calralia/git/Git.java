/*
 * Lists the tags that sit on commits reachable from HEAD, as short names. The constructor opens
 * the repository once. getTags drives walkTags, which gets the tag map from readTags, walks
 * history from HEAD and matches each commit id against that map. Both the tag map and the walked
 * list are kept in fields, so later calls reuse the first result instead of rereading the
 * repository.
 */
package com.calralia.git;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class Git {

    private final Repository repository;

    /**
     * Initializes a new {@link Git}.
     * @throws IOException 
     */
    public Git(final File gitDir) throws IOException {
        super();
        this.repository = initialize(gitDir);
    }

    private Repository initialize(File gitDir) throws IOException {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();

        return builder.setGitDir(gitDir)
            .readEnvironment()
            .findGitDir()
            .build();
    }

    /**
     * Keyed by the commit a tag finally points to. It stays null until readTags first runs, and
     * after that it is never rebuilt.
     */
    private Map<ObjectId, Ref> tags = null;

    private final List<Ref> walkedTags = new ArrayList<Ref>();

    /**
     * Annotated tags are peeled to their target, so they are keyed by the tagged commit's id.
     * Lightweight tags have no peeled id and fall back to their own object id. When two tags point
     * at one commit, only the last one put is kept.
     */
    private Map<ObjectId, Ref> readTags() throws IOException {
      if (null != tags) {
          return tags;
      }

      Ref r;
      tags = new HashMap<ObjectId, Ref>();
      for (final Map.Entry<String, Ref> e : repository.getRefDatabase()
          .getRefs(Constants.R_TAGS)
          .entrySet()) {
          r = e.getValue();

          ObjectId key = repository.peel(r)
              .getPeeledObjectId();
          if (key == null) {
              key = r.getObjectId();
          }
          tags.put(key, r);
      }

      return tags;
    }

    private List<Ref> walkTags() throws MissingObjectException, IncorrectObjectTypeException, IOException {
        // Only a non-empty list counts as cached. An empty result, such as a repository without a
        // HEAD, repeats the work on the next call.
        if (!walkedTags.isEmpty()) {
            return walkedTags;
        }

        RevCommit candidate = null;

        //Walk through all commits reachable from HEAD
        RevWalk walk = new RevWalk(repository);
        try{
            ObjectId head = repository.resolve("HEAD");
            // A repository with no commits yet has no HEAD to walk, and so no tags on it.
            if (null == head) {
                return walkedTags;
            }
            walk.markStart(walk.parseCommit(head));

            Map<ObjectId, Ref> tags = readTags();
            //Collect every tag that points to a visited commit
            while ((candidate = walk.next()) != null) {
                ObjectId candidateId = candidate.getId();
                Ref ref = tags.get(candidateId);
                if (null != ref) {
                    walkedTags.add(ref);
                }
            }
        } finally {
            walk.close();
        }
        return walkedTags;
    }

    public List<String> getTags() throws MissingObjectException, IncorrectObjectTypeException, IOException {
        List<String> retval = new ArrayList<String>();
        for (final Ref ref : walkTags()) {
            retval.add(Repository.shortenRefName(ref.getName()));
        }
        return retval;
    }

}
