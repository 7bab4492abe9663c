// Starts the stand-ins for the servers SecureSend talks to, on loopback only:
//  - the Transporter database (MongoDB wire protocol) on 127.0.0.1:35348,
//  - the IP check (HTTP, answers the caller's address) on 127.0.0.1:35380,
//  - the SMTPS server (GreenMail, TLS) on 127.0.0.1:465, whose delivered mail is readable by
//    IMAP on 127.0.0.1:3143 with the recipient's address as login and password.
// The database and SMTP accounts are the values that the program hands on as stored.
package stubs;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

public final class StandInServers {
    private static final String HOST = "127.0.0.1";

    public static void main(String[] args) throws Exception {
        MongoServer database = new MongoServer(new TransporterDatabase("W5+NbHVAjY6ATLW8ilzpZA==", "7qHCoJbK3SuBf/6Zov8/3n=="));
        database.bind(HOST, 35348);

        HttpServer ipCheck = HttpServer.create(new InetSocketAddress(HOST, 35380), 0);
        ipCheck.createContext("/", exchange -> {
            byte[] body = (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        ipCheck.start();

        GreenMail mail = new GreenMail(new ServerSetup[] {
            new ServerSetup(465, HOST, ServerSetup.PROTOCOL_SMTPS), new ServerSetup(3143, HOST, ServerSetup.PROTOCOL_IMAP) });
        mail.withConfiguration(GreenMailConfiguration.aConfig().withUser("mGbJM8Yr1fWajTFM3R5/8Q==", "VlffXNuunYHV+qjMZMwuKQ=="));
        mail.start();
        System.out.println("Stand-in servers ready");

        int printed = 0;
        while (true) {
            MimeMessage[] received = mail.getReceivedMessages();
            for (; printed < received.length; printed++) {
                MimeMessage message = received[printed];
                System.out.println("Delivered to " + String.join(", ", message.getHeader("To")) + ": \""
                    + message.getSubject() + "\"" + attachments(message));
            }
            Thread.sleep(500);
        }
    }

    private static String attachments(Part part) throws Exception {
        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            return ", attachment " + part.getFileName();
        }
        String names = "";
        if (part.getContent() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                names += attachments(multipart.getBodyPart(i));
            }
        }
        return names;
    }
}
