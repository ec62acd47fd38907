package app.text;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils {

    public static int lengthWithOffset(String text, int offset) {
        return String.valueOf(text).length() + offset;
    }

    public static String concat(String str1, String str2) {
        return str1 + str2;
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder builder, String text) {
        builder.append(parser.getPositionDescription());
        builder.append(text);
        return builder.toString();
    }

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder().append(text);
    }
}
