/*
 * Permission node strings kept as constants. EndPortalCommand checks RELOAD, SETDATE, COUNTDOWN,
 * STATUS and TOGGLE.
 */
package me.jalveza.endportaltimer;

public final class Permissions {

    public static final String USE = "endportaltimer.use";
    public static final String ADMIN = "endportaltimer.admin";
    public static final String RELOAD = "endportaltimer.reload";
    public static final String SETDATE = "endportaltimer.setdate";
    public static final String COUNTDOWN = "endportaltimer.countdown";
    public static final String STATUS = "endportaltimer.status";
    public static final String TOGGLE = "endportaltimer.toggle";
    public static final String BYPASS = "endportaltimer.bypass";

    /**
     * Private so the class only serves as a holder of constants.
     */
    private Permissions() {}
}
