package app.intent;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.app.UrlUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntentLauncher {

    public Activity activity = null;

    /**
     *
     * 'button_write' 요소가 속한 폼의 입력값을 모아 datasend:// 링크로 보내는 script를 작성하여 반환한다.
     *
     * @param buttonName 함께 전송할 button/submit 요소의 name (없으면 빈 문자열)
     * @return 작성된 스크립트
     */
    public static String buildFormScript(String buttonName) {
        // The result is a javascript: URL, so each fragment below is a statement of one
        // single-line script; braces opened in one append and closed in a later one must stay
        // balanced when editing.
        String script = "javascript:";
        script += "var parent = document.getElementById('button_write').parentElement;";
        // Precondition: the page has an element with id button_write inside a FORM; the loop
        // climbs parentElement until it reaches that form.
        script += "while (parent.tagName != 'FORM') {parent = parent.parentElement;}";
        script += "var inputElements = parent.getElementsByTagName('input');";
        script += "var textareaElements = parent.getElementsByTagName('textarea');";
        script += "var selectElements = parent.getElementsByTagName('select');";
        script += "var data = new Array();";
        script += "for (var i = 0; i < inputElements.length; i++) {";
        script += "var type = inputElements[i].getAttribute('type');";
        script += "var name = inputElements[i].getAttribute('name');";
        script += "var val = inputElements[i].value;";
        // Button and submit inputs are sent only when their name equals buttonName.
        script += "if (type != 'button' && type != 'submit') {";
        // A file input pushes fileTagName=<name> and then also falls through to the else below, so
        // it adds two entries.
        script += "if (type == 'file') data.push('fileTagName=' + encodeURIComponent(name));";
        script += "if (type == 'checkbox' || type == 'radio') {";
        script += "if (inputElements[i].checked) data.push(encodeURIComponent(name) + '=' + encodeURIComponent(val));";
        script += "} else {data.push(encodeURIComponent(name) + '=' + encodeURIComponent(val));} }";
        if (buttonName.length() > 0){
            // 스크립트 문자열 리터럴을 벗어나지 않도록 이스케이프
            String escapedName = buttonName.replace("\\", "\\\\").replace("'", "\\'");
            // This else pairs with the button/submit test above; with an empty buttonName it is
            // left out, so every button and submit input is skipped.
            script += "else {if (name == '" + escapedName + "') data.push(encodeURIComponent(name) + '=' + encodeURIComponent(val));}";
        }
        // Closes the input loop; textareas and selects follow, so entries come in the order
        // inputs, then textareas, then selected options.
        script += " }";
        script += "for (var i = 0; i < textareaElements.length; i++) {";
        script += "var name = textareaElements[i].getAttribute('name');";
        script += "var val = textareaElements[i].value;";
        script += "data.push(encodeURIComponent(name) + '=' + encodeURIComponent(val)); }";
        script += "for (var i = 0; i < selectElements.length; i++) {";
        script += "var name = selectElements[i].getAttribute('name');";
        script += "var options = selectElements[i].options;";
        // A multi-select adds one name=value pair per selected option, so the same name can
        // repeat.
        script += "for (var j = 0; j < options.length; j++) {";
        script += "if (options[j].selected) data.push(encodeURIComponent(name) + '=' + encodeURIComponent(options[j].value)); } }";
        // Each name and value is encoded on its own, so '&', '=' and '#' inside them are not read
        // as separators after the join.
        script += "location.href = 'datasend://?' + data.join('&');";

        return script;
    }

    /**
     *
     * 프로그레스 바를 보여준다.
     *
     * @param pb 진행중임을 나타낼 프로그래스 바 객체
     */
    public void showProgress(ProgressBar pb) {
        pb.setVisibility(View.VISIBLE);
    }

    public IntentLauncher(Activity activity) {
        this.activity = activity;
    }

    /**
     *
     * 앱 버전을 반환한다.
     *
     * @return 버전이름
     */
    public String getVersionName() {
        // Stays "0" when the package manager cannot find this app's own package, since that
        // exception is swallowed.
        String name = "0";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA); // 버전 가져오기
            name = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return name;
    }

    /**
     *
     * 외부 다이얼러를 실행한다.
     *
     * @param number 전화번호 URI
     */
    public void openDialer(String number) {
        try {
            // number must already be a URI such as tel:0123; ACTION_DIAL only fills in the dialer,
            // and a missing handler leaves the call without effect.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     *
     * 외부 앱으로 링크를 연다.
     *
     * @param url 열 링크
     */
    public void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     *
     * 외부 메일 클라이언트를 실행한다.
     *
     * @param url mailto 링크
     */
    public void sendEmail(String url) {

        // Group 1 captures everything before the first '?', the address part of the mailto link;
        // the pattern can match an empty string, so find succeeds on any input.
        final Pattern pattern = Pattern.compile("([^\\?]*)\\??");
        Matcher matcher = pattern.matcher(url);

        boolean matchFound = matcher.find();
        String to = "";
        if (matchFound) to = matcher.group(1);
        to = to.substring(7);

        String subject = UrlUtils.getQueryParameter(url, "subject");
        String body = UrlUtils.getQueryParameter(url, "body");

        try {
            Intent mail = new Intent();
            mail.setAction(Intent.ACTION_SEND);
            mail.setType("message/rfc822"); //set mime type

            mail.putExtra(Intent.EXTRA_EMAIL, new String[]{UrlUtils.decode(to)});
            // Subject and body extras are added only when the read parameter is non-empty, and
            // each is URL-decoded first.
            if (subject.length() > 0) {
                subject = UrlUtils.decode(subject);
                mail.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (body.length() > 0) {
                body = UrlUtils.decode(body);
                mail.putExtra(Intent.EXTRA_TEXT, body);
            }
            // The chooser lets the user pick among the apps that accept the message/rfc822 type.
            activity.startActivity(Intent.createChooser(mail, null));
        } catch (android.content.ActivityNotFoundException ex) {
        }
    }

    /**
     *
     * YouTube 앱에서 검색을 실행한다. 앱이 없으면 링크를 연다.
     *
     * @param url 검색어(q)가 포함된 링크
     */
    public void openYoutubeSearch(String url) {
        // Only a link containing ?q= is handled; any other link returns without launching
        // anything.
        int beginPos = url.indexOf("?q=");
        if (beginPos > -1) {
            // Example: x?q=cats%20dogs&sp=1 gives keyword cats%20dogs and url x; the search
            // receives cats dogs, and the fallback opens x?q=cats%20dogs, dropping the other
            // parameters.
            String keyword = url.substring(beginPos + 3);
            url = url.substring(0, beginPos);
            int endPos = keyword.indexOf("&");
            if (endPos > -1) keyword = keyword.substring(0, endPos);

            try {
                Intent intent = new Intent(Intent.ACTION_SEARCH);
                intent.setPackage("com.google.android.youtube");
                intent.putExtra(SearchManager.QUERY, UrlUtils.decode(keyword));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUrl(url + "?q=" + keyword);
            }
        }
    }
}
