/*
 * Builds a two-term addition captcha: the constructor draws two random numbers and keeps their
 * sum. getQuestion renders the numbers as localized words, and getChallenge encrypts the sum with
 * a fixed key. setRequest writes both the question and the challenge into the given XML element,
 * so the expected answer travels with the form rather than staying in this object. verify parses
 * the user's reply and compares it with the decrypted challenge, so any instance can check a
 * challenge made by another. Calling setContext before setRequest makes the question use the
 * request's locale; otherwise the default bundle is used.
 */
package net.torterex.selfservice.util;

import is.hugvit.bird.WebContext;

import java.util.Random;
import java.util.ResourceBundle;

import net.torterex.selfservice.ICaptchaProvider;
import net.torterex.selfservice.SelfServiceException;

import org.dom4j.Element;

public class SimpleMathCaptcha implements ICaptchaProvider {
    private int sum;
    private int fieldCount = 2;
    private final String passKey = "Simple.Captcha.Pass";
    /**
     * Filled once by generateSum from the constructor; its length follows fieldCount, which is
     * read only at construction.
     */
    private Number[] selectedNumbers = new Number[fieldCount];
    private WebContext context;

    private enum Number {
        ONE(1),
        TWO(2),
        THREE(3),
        FOUR(4),
        FIVE(5),
        SIX(6),
        SEVEN(7),
        EIGHT(8),
        NINE(9),
        TEN(10);
        private Integer number;
        Number(Integer num) {
            this.number = num;
        }
    }

    public SimpleMathCaptcha() {
        generateSum();
    }

    public String getQuestion() {
        ResourceBundle rb  = null;
        if (context != null) {
            rb = LocaleUtil.getResourceBundle("portal.captcha", context.getRequest());
        }
        else {
            rb = LocaleUtil.getResourceBundle("portal.captcha");
        }

        String math = "";
        for (int i = 0; i < fieldCount; i++) {
            Number number = selectedNumbers[i];
            // Each value becomes a bundle key such as num.three for THREE; with THREE and SEVEN
            // the two words are joined by cap.plus and then placed into cap.title's format string.
            math += rb.getString("num." +  number.toString().toLowerCase());
            if (i < fieldCount - 1)
                math += " " + rb.getString("cap.plus") + " ";
        }

        String question =  String.format(rb.getString("cap.title"), math);
        return question;
    }

    public String getChallenge() {
        return SignatureUtil.encryptString(String.valueOf(sum), passKey);
    }

    /**
     * A challenge that does not decrypt to a whole number fails through NumberFormatException
     * instead of throwing.
     */
    public boolean validateAnswer(int answer, String challange) {
        String challangeDescrypted = SignatureUtil.decryptString(challange, passKey);
        try
        {
            int correctAnswer = Integer.parseInt(challangeDescrypted);
            return correctAnswer == answer;
        }
        catch(NumberFormatException ex)
        {
            return false;
        }
    }

    private void generateSum() {
        for (int i = 0; i < fieldCount; i++){
            Number randNumber;
            // nextInt over the ten constants gives each value from 1 to 10 equal odds, so the sum
            // lies between 2 and 20.
            int random = new Random().nextInt(Number.values().length);
            randNumber = Number.values()[random];
            selectedNumbers[i] = randNumber;
            sum += randNumber.number;
        }
    }

    @Override
    public void setRequest(Element el) throws  SelfServiceException {
        el.addElement("text").setText(getQuestion());
        el.addElement("challenge").setText(getChallenge());
    }

    @Override
    public void setContext(WebContext context) throws SelfServiceException {
        this.context = context;
    }

    @Override
    public boolean verify(String response, String challenge) throws SelfServiceException {
        try {
            int iReponse = Integer.parseInt(response);
            return validateAnswer(iReponse, challenge);
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
