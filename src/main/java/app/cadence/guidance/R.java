package app.cadence.guidance;

public final class R {
    private R() {}
}
