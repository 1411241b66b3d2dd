/*
 * Runs a purchase dialog through BwPayController and keeps music muted while it is open.
 * startBilling saves the sound setting, stops the MIDI player, looks up billing data for the id
 * and starts the controller. update then forwards the confirm and cancel keys and, when the
 * controller reports result 2 or 3, restores the saved sound setting and deactivates the panel.
 * getState gives the outcome: 2 while pending, 1 after result 2 and 0 after result 3.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BillingPanel {

    private BwPayController menu;
    private int state = 2;
    /**
     * Sound setting saved by startBilling and written back when a result arrives.
     */
    private boolean pending;

    public static int[] KEY_CODES = new int[]{1, 2, 3, 4, 20, 21, 22};
    public boolean active = false;

    public BillingPanel() {
        // 32768 and 65536 are the same key codes that update forwards from KeyState.
        this.menu = new BwPayController(null, 30, 320, 240, GameMIDlet.instance,
                GameMIDlet.display.getCurrent(), 32768, 65536,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                false);
    }

    public final void update() {
        System.out.println("update");
        if (!active) {
            return;
        }
        String[] results;

        if (KeyState.consumeKey(32768)) {
            System.out.println("确定");
            KeyState.reset();

            this.menu.keyPressed(32768);

        } else if (KeyState.consumeKey(65536)) {
            System.out.println("取消");
            KeyState.reset();
            this.menu.keyPressed(65536);

        }

        // A non-numeric result makes parseInt throw out of update, and result values other than 2
        // or 3 leave the panel active.
        if ((results = this.menu.pollResult()) != null && results[0] != null) {
            int result;
            switch (result = Integer.parseInt(results[0])) {
                case 2:
                case 3:
                    // Both results restore sound the same way and differ only in the state they
                    // leave.
                    if (result == 2) {
                        GameState.soundEnabled = pending;
                        if (GameState.soundEnabled) {
                            GameState.midiPlayer.setVolume(GameState.midiPlayer.volume);
                        } else {
                            GameState.midiPlayer.stop();
                        }
                        this.state = 1;
                        KeyState.reset();

                        active = false;
                        return;
                    }
                    GameState.soundEnabled = pending;
                    if (GameState.soundEnabled) {
                        GameState.midiPlayer.setVolume(GameState.midiPlayer.volume);
                    } else {
                        GameState.midiPlayer.stop();
                    }
                    this.state = 0;
                    KeyState.reset();

                    active = false;
                    break;
            }

        }


    }

    public final void draw(Graphics g) {
        System.out.println("1-------------------");
        menu.paint(g);
    }

    public final void startBilling(int id) {
        pending = GameState.soundEnabled;
        GameState.soundEnabled = false;
        GameState.midiPlayer.stop();
        this.state = 2;
        active = true;
        System.out.println("id =" + id);
        // Example: id 3 reads the property "SMS-Billing-Code3"; smsNumber and smsContent are read
        // right after this call.
        AppConfig.loadSmsInfo(AppConfig.getProperty("SMS-Billing-Code" + id));

        System.out.println("smsones.Tool.smsNumber =" + AppConfig.smsNumber);
        System.out.println("smsones.Tool.smsContent =" + AppConfig.smsContent);

        // Only id 1 passes true as the fourth argument to startPay.
        if (id == 1) {
            menu.startPay(Integer.parseInt(AppConfig.smsNumber), id, AppConfig.smsContent, true, false);
        } else {
            menu.startPay(Integer.parseInt(AppConfig.smsNumber), id, AppConfig.smsContent, false, false);

        }
    }

    public final int getState() {
        return this.state;
    }
}
