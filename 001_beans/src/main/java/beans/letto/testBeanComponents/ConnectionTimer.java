package beans.letto.testBeanComponents;

import at.letto.data.dto.tests.TestVersuchDto;

import beans.letto.TestBean;

import java.util.Timer;
import java.util.TimerTask;

import lombok.Getter;
import lombok.Setter;

public class ConnectionTimer {
    /**
     * Delay in milliseconds; the connection poll must call update within 20 s or the attempt is
     * ended.
     */
    static final int time = 20000; // 20 Sekunden ohne Verbindung
    private volatile Timer timer;
    private TestBean testBean;
    private TestVersuchDto testVersuch;
    @Getter @Setter private boolean active = false;
    private volatile boolean testAborted = false; // wird gesetzt, wenn der Test abgebrochen wurde

    public ConnectionTimer(TestBean testBean, TestVersuchDto testVersuch) {
        this.testBean = testBean;
        this.testVersuch = testVersuch;
        start();
    }

    /**
     * After an expiry every later poll ends the attempt again instead of restarting the timer.
     */
    public void update() {
        if (testAborted) {
            testBean.getPolling().focusLostNoResponse();
            return;
        }
        // A null timer means it already fired or start bailed out, so no new countdown begins. The
        // timer is read once, as the timer thread may set it to null meanwhile.
        Timer t = timer;
        if (t==null) return;
        System.out.println("Timer zurücksetzen");
        t.cancel();
        start();
    }

    public void stop() {
        Timer t = timer;
        if (t==null) return;
        t.cancel();
        active = false;
    }

    private void start() {
        if (testVersuch==null) return;
        // No countdown runs for a missing or already finished attempt, and active stays unchanged
        // then.
        if (testVersuch.isFinished()) return;
        active = true;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (testBean.getTestVersuch()!=null) {
                    System.out.println("Timer abgelaufen, Testversuch beenden");
                    testBean.getPolling().focusLostNoResponse();
                }
                testAborted = true;
                timer = null;
            }
        };
        // A fresh Timer each time, because a cancelled Timer cannot schedule again.
        timer = new Timer();
        timer.schedule(timerTask, time);
    }

}
