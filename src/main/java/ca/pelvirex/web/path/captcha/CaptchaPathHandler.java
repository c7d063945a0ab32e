/*
 * Serves a small random CAPTCHA image at one fixed path and keeps its code, upper-cased, in the
 * session under captcha so that later requests can check what a user typed. Each image is 50 by 20
 * pixels, shows a random four-character string and is encoded as JPEG. The validate methods accept
 * anyone holding the captcha-not-required permission outright. Otherwise the typed text is
 * compared without regard to case, and a match removes the stored code, so each code passes once.
 */
package ca.pelvirex.web.path.captcha;

import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.web.path.PathHandler;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class CaptchaPathHandler extends PathHandler
{
    private static final Logger log = Logger.getLogger(CaptchaPathHandler.class);
    public static final Permission PERMISSION_CAPTCHA_NOT_REQUIRED =
            Security.declarePermission("captchaNotRequired");

    public CaptchaPathHandler()
    {
        // Creating the image loads fonts and is slow the first time,
        // so one is rendered to a temp file and thrown away on startup.
        try
        {
            File tmp = File.createTempFile("tmp", ".jpg");
            try
            {
                createImage(new FileOutputStream(tmp));
            }
            finally
            {
                tmp.delete();
            }
        }
        catch (Exception e)
        {
            log.warn("Error priming captcha");
        }
    }

    public boolean canHandle(String path)
    {
        return path.equals("/images/captcha.jpg");
    }

    public Object handle(OutputStream out) throws Exception
    {
        // These headers keep browsers and proxies from caching the image, so each request draws a
        // fresh code.
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);

        response.setContentType("image/jpeg");
        String code = createImage(out);
        // The code is stored only after the image has been written, and getSession(true) creates a
        // session if the request had none. Each new image replaces the previous code, so only the
        // most recently served image can be validated.
        request.getSession(true).setAttribute("captcha", code.toUpperCase());
        return null;
    }

    private String createImage(OutputStream out) throws ImageFormatException, IOException
    {
        BufferedImage image = new BufferedImage(50, 20,BufferedImage.TYPE_INT_RGB);

        Graphics g = image.getGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, 50, 20);
        g.setColor(Color.white);
        // A black fill followed by a white fill inset by one pixel leaves a one-pixel black
        // border.
        g.fillRect(1, 1, 48, 18);
        g.setColor(Color.black);
        g.setFont(new Font("Dialog", Font.PLAIN, 15));
        String code = TextUtil.generateRandomAlphaString(4);
        // A baseline at y 15 in a 20-pixel-high image keeps the 15-point text inside the border.
        g.drawString(code, 3, 15);

        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
        encoder.encode(image);
        return code;
    }

    public static boolean validate(HttpSession session, String given)
    {
        if(Security.hasPermission(PERMISSION_CAPTCHA_NOT_REQUIRED))
            return true;

        String gen = (String) session.getAttribute("captcha");
        // A missing answer, or no stored code such as in a session that never fetched an image, is
        // rejected.
        if(given == null)return false;
        if(gen == null)return false;
        boolean accept = gen.equals(given.toUpperCase());
        if(accept)session.removeAttribute("captcha");
        return accept;
    }

    public static boolean validate(String captcha)
    {
        HttpSession session = RequestHandlerThread.getSession();
        boolean valid = Security.hasPermission(PERMISSION_CAPTCHA_NOT_REQUIRED);
        if(!valid)valid = validate(session, captcha);
        if(valid)
            session.removeAttribute("captcha");
        return valid;
    }

    public static void assertValid(String captcha) throws InvalidCaptchaException
    {
        HttpSession session = RequestHandlerThread.getSession();
        if(!validate(session, captcha))throw new InvalidCaptchaException();
        session.removeAttribute("captcha");
    }
}
