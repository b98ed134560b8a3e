package nl.elteren.grant_me;

public final class BuildConfig {
}
