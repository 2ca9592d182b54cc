/*
 * Turns a Swing dialog into a drop zone that encrypts or decrypts each file dropped on it, using
 * one password. getCenterPanel builds the instruction label, registers it as a drop target with
 * the dialog as listener, and adds the progress bar. drop reads the dropped file list and hands it
 * to a new thread running doDrag. doDrag checks every file first, then encrypts or decrypts each
 * one by its ".encryptcam" suffix and reports each result. The pass field is shared by all drops;
 * a drop only works after getCenterPanel has created the label and progress bar that doDrag uses.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.util.EncryptUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

/**
 * Of the five DropTargetListener callbacks, only drop does any work; the other four are empty.
 */
public class FileEncryptToolDialog extends CommonDialog implements
        DropTargetListener {

    /**
     * Built lazily by getCenterPanel; it stays null until that method first runs.
     */
    private JPanel centerPanel = null;

    private JProgressBar jProgressBar = null;

    /**
     * Shows the instructions. doDrag swaps its text during each file and then restores it.
     */
    JLabel label = null;

    /**
     * Password for the current drop. When empty, doDrag prompts for it. The owner check at the end
     * of doDrag decides whether it is kept for later drops.
     */
    String pass;

    public FileEncryptToolDialog() {
        // Uses CAMConst.commonFrame as the owner and is always modal.
        super(CAMConst.commonFrame, true);
    }

    /**
     * @param owner
     * @param modal
     */
    public FileEncryptToolDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.brisalor.cam.ui.swing.common.dialog.CommonDialog#initialize()
     */
    @Override
    public void initialize() {
        // These fields are assigned before super.initialize() is called, so they are already set
        // when it runs.
        this.actionName = "ファイルの暗号化・復号化";
        this.desc = "";
        super.initialize();
        // The execute button is hidden; processing starts from a drop instead of a button press.
        this.executeButton.setVisible(false);
        setSize(500, 400);
        // The icon is set only when RuntimeUtils.isJava16Above() returns true.
        if (RuntimeUtils.isJava16Above()) {
            setIconImage(ImageRegistry.getImage("page_key.png"));
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.brisalor.cam.ui.swing.common.dialog.CommonDialog#getCancelButtonText()
     */
    @Override
    protected String getCancelButtonText() {
        return "閉じる";
    }

    @Override
    protected JPanel getCenterPanel() {
        // The null check makes the label, its DropTarget and the panel get created only once,
        // however often this is called.
        if (this.centerPanel == null) {
            this.label = new JLabel();
            this.label.setText("<html>ファイルをドラッグしてください。<br><br>※通常ファイル　⇒　パスワードによる暗号化処理を行う<br>※暗号ファイル　⇒　パスワードによる複号化処理を行う");
            this.label.setBackground(Color.white);
            this.label.setHorizontalAlignment(SwingConstants.CENTER);
            this.label.setOpaque(true);
            // The DropTarget constructor links the label to this listener, so files dropped on the
            // label reach drop().
            new DropTarget(this.label, DnDConstants.ACTION_COPY_OR_MOVE, this);
            this.centerPanel = new JPanel();
            this.centerPanel.setSize(new Dimension(475, 391));
            this.centerPanel.setLayout(new BorderLayout());
            this.centerPanel.add(this.label, BorderLayout.CENTER);
            this.centerPanel.add(getJProgressBar(), BorderLayout.SOUTH);
        }
        return this.centerPanel;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
     */
    @Override
    public void drop(DropTargetDropEvent dtde) {
        try {
            // The drop is accepted as a move, although the target allows both copy and move.
            dtde.acceptDrop(DnDConstants.ACTION_MOVE);
            Transferable tran = dtde.getTransferable();
            // javaFileListFlavor returns a java.util.List of File objects; both casts, here and in
            // doDrag, rely on that.
            final List fileList = (List) tran
                    .getTransferData(DataFlavor.javaFileListFlavor);
            // ファイル毎に処理を実行
            new Thread() {
                public void run() {
                    doDrag(fileList, dtde);
                }

            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doDrag(List fileList, DropTargetDropEvent dtde) {
        try {
            this.jProgressBar.setIndeterminate(true);
            // The prompt appears only when pass has no value; within one drop every file uses the
            // same password.
            if (!StringUtil.isExist(this.pass)) {
                this.pass = JOptionPane.showInputDialog(
                        FileEncryptToolDialog.this, "パスワードを入力してください。");
            }
            // フォルダとネットワークドライブ上のファイルを事前に確認する
            {
                // First pass: it checks all files before any is processed. One folder stops the
                // whole drop with a message, and nothing is encrypted.
                for (Iterator iterator = fileList.iterator(); iterator
                        .hasNext();) {
                    File file = (File) iterator.next();
                    if (file.isDirectory()) {
                        MsgDialog.showInfoMessage(FileEncryptToolDialog.this,
                                "フォルダは対応していません。");
                        return;
                    }
                    // The literal is two backslashes, the start of a UNC network path. The user
                    // must answer yes for each such file, or the whole drop stops.
                    if (file.getAbsolutePath().startsWith("\\\\")) {
                        int ret = MsgDialog
                                .showOptionDialog(
                                        FileEncryptToolDialog.this,
                                        "ドラッグしたファイルはネットワークドライブ上のファイルを指定されました。\n\n"
                                                + file.getAbsolutePath()
                                                + "\n\n"
                                                + "ネットワークドライブ上へそのまま復号しますので、復号に時間がかかります。\n"
                                                + "また、復号後のファイルはセキュリティ上削除する必要あります。\n"
                                                + "（※今後、ネットワークドライブ上のファイルは、一度手動でローカルにコピーし、\n"
                                                + "ローカルのコピーをドラッグする事をお勧めします。）\n\n"
                                                + "このまま続行しますか？\n"
                                                + "（※テストで実行している場合はそのまま続行してください。）");
                        if (ret != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                }
            }
            // Second pass: each file is processed in list order, and its message appears before
            // the next file starts.
            for (Iterator iterator = fileList.iterator(); iterator.hasNext();) {
                String msg = "";
                File file = (File) iterator.next();
                // The current label text is saved here so it can be restored after this file's
                // status text.
                final String text = this.label.getText();
                // The suffix sets the direction. For example, report.xlsx.encryptcam is decrypted
                // to report.xlsx, and report.xlsx is encrypted to report.xlsx.encryptcam.
                if (file.getName().endsWith(".encryptcam")) {
                    this.label.setText(CAMString.get("復号中．．．"));
                    File dest = new File(file.getAbsolutePath().replaceAll(
                            ".encryptcam", ""));
                    EncryptUtil.decrypt(file, dest, this.pass);
                    msg = CAMString.get("復号化完了") + "\n " + dest.getAbsolutePath()
                            + "\n\n"
                            + CAMString.get("* ファイルを開く事が出来ない場合はパスワードが異なります。");
                } else {
                    this.label.setText(CAMString.get("暗号中．．．"));
                    File dest = new File(file.getAbsolutePath()
                            + ".encryptcam");
                    EncryptUtil.encrypt(file, dest, this.pass);
                    msg = CAMString.get("暗号化完了") + "\n " + dest.getAbsolutePath();
                }
                MsgDialog.showInfoMessage(this.centerPanel, msg);
                this.label.setText(text);
            }
            // The password is kept for later drops only when the owner is BackupConfigDialog;
            // with any other owner it is cleared once every file of the drop is done.
            if (!(getOwner() instanceof BackupConfigDialog)) {
                this.pass = null;
            }
            // Success is reported only after every file is done. An exception from any file skips
            // to the catch block, which reports failure instead.
            dtde.dropComplete(true);
            this.jProgressBar.setIndeterminate(false);
        } catch (Exception e) {
            e.printStackTrace();
            dtde.dropComplete(false);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    @Override
    public void dragEnter(DropTargetDragEvent e) {
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
     */
    @Override
    public void dragOver(DropTargetDragEvent e) {
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
     */
    @Override
    public void dropActionChanged(DropTargetDragEvent e) {
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    @Override
    public void dragExit(DropTargetEvent e) {
    }

    /**
     * This method initializes jProgressBar
     * 
     * @return javax.swing.JProgressBar
     */
    private JProgressBar getJProgressBar() {
        // Created once on first call; getCenterPanel calls it, which makes the jProgressBar field
        // that doDrag uses non-null.
        if (this.jProgressBar == null) {
            this.jProgressBar = new JProgressBar();
            this.jProgressBar.setPreferredSize(new Dimension(146, 20));
        }
        return this.jProgressBar;
    }

}
