/*
 * Thrown by CaptchaPathHandler.assertValid when a CAPTCHA answer is rejected.
 */
package ca.pelvirex.web.path.captcha;

public class InvalidCaptchaException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidCaptchaException()
    {
        super("Invalid Captcha");
    }
}
