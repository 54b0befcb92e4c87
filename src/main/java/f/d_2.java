package f;

/** AlertController.AlertParams under its obfuscated name: d the title, f the message. */
public class d_2 {
    public CharSequence d;
    public CharSequence f;
}
