package com.torrizo.dankeguard;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one incident mail with the SMTP settings of GuardPrefs, on a thread of its own since
 * Android forbids network on the main thread. Every outcome goes to the remote log, and to done
 * when one is given.
 */
public final class MailSender {
  public static void sendIncident(Context c, String stage, int photos, Consumer<Boolean> done) {
    Context app = c.getApplicationContext();
    new Thread(() -> { boolean ok = send(app, stage, photos); if (done != null) done.accept(ok); }, "DankeMail").start();
  }

  /**
   * SSL on means SMTPS on the port; off, STARTTLS is used when the server offers it. Login only
   * when a user is set.
   */
  private static boolean send(Context c, String stage, int photos) {
    String host = GuardPrefs.smtpHost(c), to = GuardPrefs.remoteRecipient(c), user = GuardPrefs.smtpUser(c), reason = GuardPrefs.lastReason(c);
    if (host.isEmpty() || to.isEmpty()) { GuardPrefs.addRemoteLog(c, stage, false, "hôte SMTP ou destinataire manquant"); return false; }
    try {
      boolean ssl = GuardPrefs.smtpSsl(c);
      Properties p = new Properties(); p.put("mail.smtp.host", host); p.put("mail.smtp.port", String.valueOf(GuardPrefs.smtpPort(c)));
      p.put("mail.smtp.ssl.enable", String.valueOf(ssl)); p.put("mail.smtp.starttls.enable", String.valueOf(!ssl)); p.put("mail.smtp.auth", String.valueOf(!user.isEmpty()));
      MimeMessage m = new MimeMessage(Session.getInstance(p));
      m.setFrom(new InternetAddress(user.contains("@") ? user : to)); m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
      m.setSubject("Danke Guard • " + stage + " • " + reason, "UTF-8");
      MimeMultipart mp = new MimeMultipart(); MimeBodyPart body = new MimeBodyPart();
      body.setText("Raison : " + reason + "\nMenace : " + GuardPrefs.threat(c) + "%\nMode : " + GuardPrefs.mode(c) + "\nDébut : " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(new Date(GuardPrefs.incidentStartedAt(c))), "UTF-8");
      mp.addBodyPart(body);
      File[] jpgs = newestPhotos(c, photos);
      for (File f : jpgs) { MimeBodyPart a = new MimeBodyPart(); a.attachFile(f); mp.addBodyPart(a); }
      m.setContent(mp);
      if (user.isEmpty()) Transport.send(m); else Transport.send(m, user, GuardPrefs.smtpPass(c));
      GuardPrefs.addRemoteLog(c, stage, true, "→ " + to + " • " + jpgs.length + " photo(s)");
      return true;
    } catch (Exception e) { GuardPrefs.addRemoteLog(c, stage, false, String.valueOf(e.getMessage())); return false; }
  }

  // The evidence folder that AlarmActivity writes and EvidenceActivity reads, newest first.
  private static File[] newestPhotos(Context c, int n) {
    File[] fs = new File(c.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "evidence").listFiles((d, name) -> name.toLowerCase(Locale.US).endsWith(".jpg") || name.toLowerCase(Locale.US).endsWith(".jpeg"));
    if (fs == null) return new File[0];
    Arrays.sort(fs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    return Arrays.copyOf(fs, Math.min(n, fs.length));
  }
}
