/*
 * Collects the device's log output and hands it to an email or share app so it can be sent as a
 * report. writeLogFileToSD fills a static buffer and passes the text to the private sendEmail. The
 * public five-argument sendEmail offers the same send for any recipient, subject and body. Both
 * senders try a mailto chooser first and fall back to a plain-text send chooser if that launch
 * throws.
 */
package ca.garbenia.musicbossforwear;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LoggingService {

    private static final String TAG = "FileIOService";
    /**
     * Reassigned on every capture, so a second call discards the earlier log instead of appending.
     */
    private static StringBuilder log;

    /**
     * Reads the current logcat output and sends it as the body of an email
     */
    public static void writeLogFileToSD(Context context) {

        log = new StringBuilder();
        try {
            // The -d flag makes logcat dump the current buffer and exit, so the read loop ends at
            // end of stream instead of blocking.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so each line gets its newline back.
                log.append(line + "\n");
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
        }

        // Runs even after an IOException, sending whatever lines were read, possibly none.
        sendEmail(log.toString(), context);
    }

    /**
     * Will send email with the log contents as its body
     */
    private static void sendEmail(String logFileString, Context context) {

        // A mailto SENDTO intent narrows the chooser to apps that handle email addresses.
        Intent emailIntent = new Intent(
                Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "developer@musicapp.example", null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log File for Music Boss");
        emailIntent.putExtra(Intent.EXTRA_TEXT, logFileString);
        try {
            context.startActivity(Intent.createChooser(
                    emailIntent, "Send Log File"));
        } catch (Exception e) {
            try {
                // The fallback text/plain SEND intent suits more apps; the recipient goes in
                // EXTRA_EMAIL because there is no mailto URI.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        "developer@musicapp.example",
                        "developer@musicapp.example"});
                sendIntent.putExtra(
                        Intent.EXTRA_SUBJECT, "Log File for Music Boss");
                sendIntent.putExtra(Intent.EXTRA_TEXT, logFileString);
                context.startActivity(Intent.createChooser(
                        sendIntent, "Send Log File"));

            } catch (Exception e2) {
                // Reached only when both choosers fail to launch, telling the user to send the
                // report by hand.
                Toast.makeText(
                        context,
                        "An error has occured, please manually email developer@musicapp.example",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Will send email with specified string, falling back to a plain-text send intent.
     */
    public static void sendEmail(String toRecipient, String popupTitle, String subject, String body, Context context) {

        // Same two-step sequence as the private sender, with caller-supplied recipient, chooser
        // title, subject and body.
        Intent emailIntent = new Intent(
                Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", toRecipient, null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(Intent.createChooser(
                    emailIntent, popupTitle));
        } catch (Exception e) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        toRecipient,
                        toRecipient});
                sendIntent.putExtra(
                        Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                context.startActivity(Intent.createChooser(
                        sendIntent, popupTitle));

            } catch (Exception e2) {
                Toast.makeText(
                        context,
                        "An error has occured, please manually email developer@musicapp.example",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
