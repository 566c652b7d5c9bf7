/*
 * Hosts the game: the first startApp builds one PianoCanvas and every start shows it, while pause
 * and destroy close the canvas's music player. showPayment builds a purchase form whose text
 * follows the canvas's static screenState. commandAction settles that form: a confirm that
 * BillingService.charge answers as paid either refills life during play or sets one unlock byte in
 * record 1 of the "1989" store, and then the canvas is shown again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// 游戏的MIDlet，创建画布，处理退出和付费
public final class GameMIDlet extends MIDlet implements CommandListener {
    public Display display;
    private PianoCanvas canvas;

    protected void startApp() {
        // Only the first start builds the canvas, so a resume after pauseApp keeps the same canvas
        // and its state.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new PianoCanvas(this);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
        closeMusic();
    }

    protected void destroyApp(boolean unconditional) {
        closeMusic();
    }

    private void closeMusic() {
        if (canvas != null && canvas.musicPlayer != null) {
            canvas.musicPlayer.close();
        }
    }

    public void exitGame() {
        // notifyDestroyed does not call destroyApp, so the music is closed here first.
        destroyApp(true);
        notifyDestroyed();
    }

    // 付费界面：歌曲(10)、速度(11)或恢复能量(2)
    public void showPayment() {
        Form payForm = new Form("购买");
        if (PianoCanvas.screenState == 10) {
            payForm.append("解锁歌曲 0" + (PianoCanvas.cursor + 1));
        } else if (PianoCanvas.screenState == 11) {
            payForm.append("解锁速度 X " + PianoCanvas.songIndex);
        } else {
            payForm.append("恢复能量");
        }
        payForm.addCommand(new Command("确定", Command.SCREEN, 1));
        payForm.addCommand(new Command("返回", Command.BACK, 1));
        payForm.setCommandListener(this);
        display.setCurrent(payForm);
    }

    public void commandAction(Command c, Displayable s) {
        // The label test comes first, so Back never reaches charge; Back or an unpaid answer
        // changes nothing and only returns to the canvas.
        if (c.getLabel().equals("确定") && BillingService.charge()) {
            if (PianoCanvas.screenState == 2) {
                PianoCanvas.life = 10;
            } else {
                // 解锁标志在"1989"的第一条记录中，第1到4个是歌曲3到6，第5到8个是速度5到8
                int flag = PianoCanvas.screenState == 10 ? PianoCanvas.cursor - 2 : PianoCanvas.songIndex - 1;
                // Example: song cursor 2 gives flag 0 and speed 8 gives flag 7; record 1 must hold
                // at least flag+1 bytes, else the exception is only printed and nothing is saved.
                try {
                    RecordStore record = RecordStore.openRecordStore("1989", true);
                    byte[] r = record.getRecord(1);
                    r[flag] = 1;
                    record.setRecord(1, r, 0, r.length);
                    record.closeRecordStore();
                    canvas.loadRequested = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        display.setCurrent(canvas);
        // 游戏中由5键重新开始主循环
        if (PianoCanvas.screenState != 2) {
            canvas.enterScreen();
        }
    }
}
