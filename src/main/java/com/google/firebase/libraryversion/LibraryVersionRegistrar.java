/*
 * Joins every LibraryVersion in the component container into one string of name/version pairs
 * separated by spaces, and on each getVersion call appends the libraries currently held by
 * RegisteredLibraries. component() registers this class as the VersionInfoProvider, built from the
 * set of LibraryVersion components that other components contribute.
 */
package com.google.firebase.libraryversion;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Provides version info of bundled libraries.
 *
 * <p>The {@link LibraryVersionRegistrar#getVersion()} method provides a version string that is a
 * set of the bundled components' name and version.
 */
public class LibraryVersionRegistrar implements VersionInfoProvider {
  private final String versionString;
  private final RegisteredLibraries libraries;

  LibraryVersionRegistrar(Set<LibraryVersion> versions, RegisteredLibraries libraries) {
    // The container's set is formatted only once, here; the RegisteredLibraries part is read again
    // on every call.
    this.versionString = formatLibraries(versions);
    this.libraries = libraries;
  }

  public static Component<VersionInfoProvider> component() {
    return Component.builder(
            VersionInfoProvider.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(c -> new LibraryVersionRegistrar(c.setOf(
                LibraryVersion.class),
                RegisteredLibraries.getInstance()))
        .build();
  }

  private static String formatLibraries(Set<LibraryVersion> libraries) {
    StringBuilder builder = new StringBuilder();
    for (Iterator<LibraryVersion> iterator = libraries.iterator(); iterator.hasNext(); ) {
      LibraryVersion library = iterator.next();
      builder.append(library.getLibraryName());
      builder.append('/');
      builder.append(library.getVersion());
      // A space goes only between entries, so libraries a 1 and b 2 give "a/1 b/2", and an empty
      // set gives an empty string.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  @Override
  public String getVersion() {
    // The extra space and list are added only when RegisteredLibraries holds entries, so libraries
    // registered after construction still appear.
    if (libraries.getLibraries().isEmpty()) {
      return versionString;
    }
    return versionString + " " + formatLibraries(libraries.getLibraries());
  }
}
