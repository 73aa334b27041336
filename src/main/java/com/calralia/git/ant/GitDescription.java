/*
 * Ant task that stores a release description of a Git repository in a project property, falling
 * back to "not available" when none can be found. execute opens the repository named by
 * repositoryName, configures an OXReleaseDescribeCommand with the tag pattern and the long form,
 * and sets its result as an inherited property. When the command yields null, a warning explains
 * why, using formatLastTags to show up to three tags reachable from HEAD. An exception while
 * describing also ends in the fallback value instead of failing the build.
 */
package com.calralia.git.ant;

import com.calralia.jgit.OXReleaseDescribeCommand;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitDescription extends Task{

    private static final String DEFAULT_PROPERTY_NAME = "gitDescription";
    /**
     * Matches tags such as 7.8.4-23: three dot-separated numbers, then a dash and another number.
     */
    private static final String DEFAULT_PATTERN = "\\d+\\.\\d+\\.\\d+-\\d+";

    private String propertyName;
    private String repositoryName;
    private String tagPattern;

    public void setPropertyName(String value) {
        propertyName = value;
    }

    public void setRepositoryName(String value){
        repositoryName = value;
    }

    /**
     * An unset, empty or unexpanded ${tagPattern} value from the build file falls back to
     * DEFAULT_PATTERN. If this setter is never called, the field stays null and the command keeps
     * its own pattern.
     */
    public void setTagPattern(String tagPattern) {
        if(null == tagPattern || tagPattern.isEmpty() || "${tagPattern}".equals(tagPattern)){
            this.tagPattern = DEFAULT_PATTERN;
        } else{
            this.tagPattern = tagPattern;
        }
    }

    /* (non-Javadoc)
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException {
        if(null == propertyName){
            log("Missing parameter propertyName, going to use default: "+DEFAULT_PROPERTY_NAME);
            propertyName = DEFAULT_PROPERTY_NAME;
        }
        // A missing repositoryName is the only case that fails the build. Every later failure just
        // logs and sets the fallback value.
        if(repositoryName == null || repositoryName.isEmpty()){
            throw new BuildException("Missing parameter: repositoryName");
        }

        FileRepositoryBuilder frb = new FileRepositoryBuilder();
        // try-with-resources closes the repository on every path, including when the catch below
        // runs.
        try(Repository repository = frb.setGitDir(new File(repositoryName))
          .readEnvironment()
          .findGitDir()
          .build()){

          //use specific command for describing Open-Xchange releases
          OXReleaseDescribeCommand ordc = new OXReleaseDescribeCommand(repository);

          if(tagPattern != null && !tagPattern.isEmpty()){
              ordc.setTagPattern(tagPattern);
          }
          //we always want to have the long form, even if we are standing on a tag
          ordc.setLong(true);

          String releaseDescription = ordc.call();
          if(releaseDescription != null){
              getProject().setInheritedProperty(propertyName, releaseDescription);
              log("Setting property '"+propertyName+"' for repository '"+repositoryName+"' with tagPattern '"+tagPattern+"' to value: " + releaseDescription);
          } else{
              StringBuilder sb = new StringBuilder();
              sb.append("Unable to determine git description for repo ");
              sb.append(repositoryName);
              sb.append(".");

              // Tells a repository with no tags at all apart from one whose tags don't match
              // tagPattern.
              if(repository.getTags().isEmpty()){
                  sb.append(" There are currently no tags known for this repository.");
              } else{
                  sb.append(" The current pattern is: ");
                  sb.append(tagPattern);
                  sb.append(".");
                  sb.append(" Some found patterns look like: ");
                  sb.append(formatLastTags(repository, 3));
                  sb.append(".");
              }
              log(sb.toString(), Project.MSG_WARN);
              getProject().setInheritedProperty(propertyName, "not available");
          }
      }catch (Exception e) {
          log("Unable to determine git description for repo: " + repositoryName + ". Reason: " + e.getLocalizedMessage(), Project.MSG_WARN);
          getProject().setInheritedProperty(propertyName, "not available");
      }
    }

    /**
     * Returns the short names of at most count tags on commits reachable from HEAD, in the order
     * the walk visits them, formatted as a list, e.g. [7.8.4-23, 7.8.4-22]. A count of 0, or no
     * tagged commit found, gives "no tags found". The tag map is built the same way as in
     * readTags, keyed by peeled commit id.
     */
    private String formatLastTags(Repository repo, int count) {
      if(count < 0){
          throw new IllegalArgumentException("Parameter count has to be positive");
      }

      Ref r;
      Map<ObjectId, Ref> tags = new HashMap<ObjectId, Ref>();
      List<Ref> walkedTags = new ArrayList<Ref>();
      RevWalk revw = new RevWalk(repo);
      try{
          //read tags
          for (final Map.Entry<String, Ref> e : repo.getRefDatabase().getRefs(Constants.R_TAGS).entrySet()) {
              r = e.getValue();
              ObjectId key = repo.peel(r).getPeeledObjectId();
              if (key == null) {
                  key = r.getObjectId();
              }

              tags.put(key, r);
          }

          //we want the most recent pattern so walk revLog from end of branch
          ObjectId headId = repo.resolve(Constants.HEAD);
          RevCommit headCommit = revw.parseCommit(headId);
          revw.markStart(headCommit);

          //walk until we arrived at first commit or #count matches have been found
          RevCommit candidate = null;
          int added = 0;
          // next() runs before the added check. With count 3, the loop ends on the step after the
          // third matching commit, or earlier when history runs out.
          while ((candidate = revw.next()) != null && added < count) {
              ObjectId candidateId = candidate.getId();
              if(tags.containsKey(candidateId)){
                  walkedTags.add(tags.get(candidateId));
                  added++;
              }

          }

      } catch (IOException ioex) {
          // A read failure is logged, but it still returns a placeholder so the caller's warning
          // text can be completed.
          log("Failed to format last known tags. Reason: " + ioex.getLocalizedMessage(), Project.MSG_ERR);
          return "no tags found";
      } finally{
          if(revw != null){
              revw.close();
          }
      }

      if(walkedTags.isEmpty()){
          return "no tags found";
      } else{
          ArrayList<String> shortenedTags = new ArrayList<String>(walkedTags.size());
          for (Ref ref : walkedTags) {
              shortenedTags.add(Repository.shortenRefName(ref.getName()));
          }

          return shortenedTags.toString();
      }
    }
}
