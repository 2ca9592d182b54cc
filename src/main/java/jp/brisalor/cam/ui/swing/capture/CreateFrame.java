/*
 * Thread that waits 500 ms, then builds and shows a CaptureFrame and its dialog; main only starts
 * it.
 */
package jp.brisalor.cam.ui.swing.capture;

// フレームを別スレッドで生成
public class CreateFrame extends Thread
{
    public void run()
    {
        // The pause comes before the CaptureFrame constructor takes the frozen screenshot.
        try{ Thread.sleep(500); }catch(Exception ex){} // waitを入れる
        CaptureFrame f = new CaptureFrame();
        f.setVisible(true);
        f.createDialog();
    }
    public static void main(String[] args)
    {
        new CreateFrame().start();
    }
    
}
