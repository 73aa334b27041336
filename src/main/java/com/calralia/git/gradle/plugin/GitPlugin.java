/*
 * Gradle plugin that, when the root project directory holds a .git entry, exposes a Git instance
 * for it as the extra property "git". Without that entry it registers nothing.
 */
package com.calralia.git.gradle.plugin;

import com.calralia.git.Git;

import java.io.File;
import java.io.IOException;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.ExtraPropertiesExtension;

public final class GitPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        ExtraPropertiesExtension ext = project.getExtensions().getExtraProperties();
        File repository = new File(project.getRootDir(), ".git");
        if (repository.exists()) {
            try {
                Git git = new Git(repository);
                ext.set("git", git);
            } catch (IOException e) {
                // A .git entry that exists but can't be opened fails the build rather than leaving
                // the property unset.
                throw new GradleException("Can not initialize Git extension.", e);
            }
        }
    }
}
