/*
 * Pairs an SMS message body with a number; both are set once in the constructor and read only
 * through getters.
 */
package mobi.ixvavio.rnd.domain;

public class SmsMessagesHolder {

    private String messageBody;
    private String number;

    public SmsMessagesHolder(String messageBody, String number){
        this.messageBody = messageBody;
        this.number = number;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public String getNumber() {
        return number;
    }
}
