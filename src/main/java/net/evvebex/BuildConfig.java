package net.evvebex;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
