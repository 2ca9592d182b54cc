package jp.brisalor.cam.jmf.rtp.sample.maltcast;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;

import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;
import javax.swing.JOptionPane;

public class Conf
    extends Frame implements ActionListener {
  /**
   * tf1 holds the receive address and tf2 the receive port, both read when bt is pressed.
   */
  Button bt;
  TextField tf1, tf2;
  ReceivePlayer rp;
  MediaLocator locator;
  String ipAddress;
  int portBase;

  public static void main(String args[]) {
    // Sending is already running once the constructor returns, and connect only adds the receive
    // form.
    Conf conf = new Conf();
    conf.connect();
    conf.setSize(250, 70);
    conf.setLocation(500, 0);
    conf.show();
  }

  Processor processor = null;
  RTPManager rtpMgrs[];
  DataSource dataOutput = null;
  InetAddress ipAddr;
  int port;
  Format formats[] = null;
  SessionAddress localAddr, destAddr;
  SendStream sendStream;
  public Conf() {
    try {
      locator = new MediaLocator("vfw://0");

      String address = JOptionPane.showInputDialog(null,"アドレス",""); // 例: マルチキャストアドレス
      ipAddress = address;
      String portText = JOptionPane.showInputDialog(null,"ポート","1000");
      // A non-numeric or cancelled entry makes parseInt throw, which the catch below reports, so
      // the frame still opens but nothing is sent.
      portBase = Integer.parseInt(portText);

      // The raw.rtp content descriptor asks for output already packetized for RTP, and the call
      // blocks until the processor is realized.
      processor = Manager.createRealizedProcessor(new ProcessorModel(locator, formats, new ContentDescriptor("raw.rtp")));

      dataOutput = processor.getDataOutput();

      // RTP送信用ストリームを起動
      PushBufferDataSource pbds = (PushBufferDataSource)dataOutput;
      PushBufferStream pbss[] = pbds.getStreams();
      rtpMgrs = new RTPManager[pbss.length];
      for (int i = 0; i < pbss.length; i++) {
        rtpMgrs[i] = RTPManager.newInstance();

        // RTP data sits on even ports with RTCP on the next port, so stepping by two keeps
        // sessions apart; base 1000 gives ports 1000 and 1002.
        port = portBase + 2*i;
        ipAddr = InetAddress.getByName(ipAddress);

        // The local bind and the destination use the same port number, so a receiver on that
        // address and port hears stream i.
        localAddr = new SessionAddress(InetAddress.getLocalHost(), port);
        destAddr = new SessionAddress(ipAddr, port);
        rtpMgrs[i].initialize( localAddr );
        rtpMgrs[i].addTarget( destAddr );
        // Index i selects the i-th stream of dataOutput for this manager.
        sendStream=rtpMgrs[i].createSendStream(dataOutput, i );
        sendStream.start();
        processor.start();
      }
    } catch (Throwable t) {
      // 送信の準備に失敗しても画面は表示する
      t.printStackTrace();
      JOptionPane.showMessageDialog(null, t.toString());
    }
  }

  public void connect(){
    setLayout(new FlowLayout());
    tf1=new TextField("",10);
    add(tf1);
    tf2=new TextField("1000",5);
    add(tf2);
    bt=new Button("connect");
    add(bt);
    bt.addActionListener(this);
    addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent e){
        // processor stays null if creation failed in the constructor, so there is nothing to stop.
        if (processor != null) {
          processor.stop(); // プロセッサの停止
          processor.close(); // リソース開放
        }
        System.exit(0);
      }
    });
  }
  public void actionPerformed(ActionEvent e){
    if (e.getSource()==bt){
      String addr=tf1.getText();
      // Bad port text throws here with no handler, so no receiver is created.
      int port=Integer.parseInt(tf2.getText());
      rp=new ReceivePlayer();
      // This only opens the session, and the receive window appears when the first stream arrives.
      rp.initialize(addr,port);
    }
  }
}
