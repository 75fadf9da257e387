package de.elrotro.system_settings;

public final class R {
    private R() {}
}
