package app.neva.vpn;

public final class AccountPolicy {
    /**
     * Checks run in priority order, with times in epoch seconds, so revocation outranks expiry.
     */
    public static String state(boolean active, boolean denied, long expires, long verified, long now) {
        if (!active) return "Не активировано";
        if (denied) return "Доступ отозван";
        if (now >= expires) return "Подписка закончилась";
        // Allow 5 minutes of clock skew; the profile must have been verified within the last day.
        if (now < verified - 300 || now - verified > 86_400) return "Нужна проверка подписки";
        return "Подписка активна";
    }
}
