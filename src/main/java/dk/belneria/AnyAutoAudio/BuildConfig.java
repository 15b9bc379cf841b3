package dk.belneria.AnyAutoAudio;

/**
 * The build's constants, written by hand as this Maven build has no Android plug-in to make them.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "dk.belneria.AnyAutoAudio";
}
