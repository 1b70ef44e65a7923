/*
 * Pins the results of AccountPolicy.state at one fixed instant: which input wins when several
 * apply, and the edges of the verification window, which reaches 300 seconds past now and one day
 * before it.
 */
package app.neva.vpn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccountPolicyTest {
    /**
     * A fixed instant in seconds, so the results never depend on the real clock.
     */
    private static final long NOW = 1_800_000_000L;

    @Test
    public void checksRunInPriorityOrder() {
        assertEquals("Не активировано", AccountPolicy.state(false, true, 0, 0, NOW));
        assertEquals("Доступ отозван", AccountPolicy.state(true, true, 0, 0, NOW));
        // An expiry equal to now already counts as ended, while one second later is still active.
        assertEquals("Подписка закончилась", AccountPolicy.state(true, false, NOW, NOW, NOW));
        assertEquals("Подписка активна", AccountPolicy.state(true, false, NOW + 1, NOW, NOW));
    }

    @Test
    public void verificationAllowsSkewAndOneDay() {
        long expires = NOW + 86_400 * 30;
        assertEquals("Подписка активна", AccountPolicy.state(true, false, expires, NOW + 300, NOW));
        assertEquals("Нужна проверка подписки", AccountPolicy.state(true, false, expires, NOW + 301, NOW));
        assertEquals("Подписка активна", AccountPolicy.state(true, false, expires, NOW - 86_400, NOW));
        assertEquals("Нужна проверка подписки", AccountPolicy.state(true, false, expires, NOW - 86_401, NOW));
    }
}
