package com.google.firebase.libraryversion;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Provides methods to register version of a library as a {@code Component}.
 */
public class LibraryVersionComponents {

  /**
   * Creates a {@see com.google.firebase.components.Component} from given values.
   *
   * <p>Returned {@see Component} registers {@see LibraryVersion}.
   *
   * @param name bundled library name
   * @param version bundled library version
   * @return a {@see com.google.firebase.components.Component}
   */
  public static Component<?> libraryComponent(
      String name,
      String version) {
    // The version is fixed when this component is created. Contributing into a set lets many
    // libraries each add a LibraryVersion without clashing.
    return Component.intoSet(
        LibraryVersion.create(name, version),
        LibraryVersion.class);
  }

  /**
   * Creates a {@see com.google.firebase.components.Component} requiring app Context.
   *
   * @param name the name of the bundled library
   * @param extractor extracts the library version from the app Context
   * @return the {@see com.google.firebase.components.Component}
   */
  public static Component<?> contextLibraryComponent(
      String name,
      VersionExtractor<Context> extractor) {

    // The version is computed only when the container builds this component, because it needs the
    // app Context. Context is therefore a required dependency, and extraction runs once per build.
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(
            container ->
                LibraryVersion.create(
                    name,
                    extractor.extract(container.get(
                            Context.class))))
        .build();
  }

  /**
   * Extracts a version string from a given value.
   */
  public interface VersionExtractor<T> {
    String extract(T context);
  }
}
