/*
 * Builds a fresh JavaMail session from the given SMTP settings, composes one message and sends it
 * synchronously with Transport.send, so any failure propagates to the caller. With no attachments
 * the body is a single UTF-8 text part. Otherwise a multipart is built with the text first, then
 * one part for each file path in list order.
 */
package app.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * SMTP でメールを送信する.
 */
public class EmailSender {

    /**
     * @param ssl true: SSL/TLS 接続、false: 平文接続（サーバーが対応していれば STARTTLS）
     * @param user SMTP 認証ユーザー（空なら認証しない）
     * @param attachments 添付ファイルのパス（null 可）
     */
    public static void sendEmail(String server, String port, boolean ssl, final String user, final String pass,
            String from, String to, String subject, String body, ArrayList<String> attachments) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", server);
        props.setProperty("mail.smtp.port", port);
        props.setProperty("mail.smtp.ssl.enable", String.valueOf(ssl));
        // STARTTLS is requested exactly when implicit SSL is off, so the two modes are never both
        // enabled.
        props.setProperty("mail.smtp.starttls.enable", String.valueOf(!ssl));
        boolean auth = StringUtil.isExist(user);
        props.setProperty("mail.smtp.auth", String.valueOf(auth));
        // Without a user, mail.smtp.auth is false and no Authenticator is given, so no SMTP AUTH
        // is attempted and pass is ignored.
        Session session = Session.getInstance(props, !auth ? null : new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, pass);
            }
        });

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        // InternetAddress.parse accepts a comma-separated list, so to may name several recipients.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setSubject(subject, "UTF-8");
        msg.setSentDate(new Date());
        if (attachments == null || attachments.isEmpty()) {
            msg.setText(body, "UTF-8");
        } else {
            MimeMultipart mp = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "UTF-8");
            mp.addBodyPart(text);
            for (String path : attachments) {
                MimeBodyPart att = new MimeBodyPart();
                // attachFile takes the attachment's name from the file's own name.
                att.attachFile(new File(path));
                mp.addBodyPart(att);
            }
            msg.setContent(mp);
        }
        Transport.send(msg);
    }
}
