/*
 * Checks the dialog methods of the bridge. Each test calls an md method on the root page, works
 * the resulting dialog through Robolectric's shadow of the latest dialog, idles so the answer gets
 * posted, and then looks for the exact callback URL. Titles, messages and button labels, including
 * the defaults, are read back from the dialog that was shown.
 */
package com.pelronor.hybird.md.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DialogsTest {

    /**
     * Clicks a button of the most recent alert and then idles, because the answer URL is only
     * recorded once the main looper runs. The dialog is returned so its texts can still be
     * checked.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppRun.idle();
        return dialog;
    }

    @Test
    public void alertConfirmPromptShowPageTextsAndAnswerTheButton() {
        MDWebview page = new AppRun().page("root");
        AppRun.md(page, "alert", "{\"title\":\"T\",\"msg\":\"M\"}", "1");
        AlertDialog alert = click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("T", shadowOf(alert).getTitle());
        assertEquals("M", shadowOf(alert).getMessage());
        // With no buttons given, the alert's positive button gets a default label.
        assertEquals("确定", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertTrue(AppRun.urls(page).contains(AppRun.callback("1", "{\"buttonIndex\":1}", null)));

        AppRun.md(page, "confirm", "{\"msg\":\"sure?\"}", "2");
        AlertDialog confirm = click(DialogInterface.BUTTON_NEGATIVE);
        // confirm without a title gets a default title. Its negative button answers buttonIndex 1,
        // the same index the alert's positive button gave.
        assertEquals("提示", shadowOf(confirm).getTitle());
        assertEquals("取消", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertTrue(AppRun.urls(page).contains(AppRun.callback("2", "{\"buttonIndex\":1}", null)));

        AppRun.md(page, "prompt", "{\"title\":\"Name\",\"text\":\"Li\",\"buttons\":[\"No\",\"Yes\",\"Later\"]}", "3");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Wang");
        // The typed text is answered, not the initial Li. Clicking the negative button gives
        // buttonIndex 2 with text Wang, while the positive button shows the third entry, Later.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertTrue(AppRun.urls(page).contains(AppRun.callback("3", "{\"buttonIndex\":2,\"text\":\"Wang\"}", null)));
    }

    @Test
    public void actionSheetAnswersTheEntryAndTheCancelEntry() {
        MDWebview page = new AppRun().page("root");
        String sheet = "{\"title\":\"Share\",\"cancelTitle\":\"Close\",\"buttons\":[\"WeChat\",\"Mail\"]}";
        AppRun.md(page, "actionSheet", sheet, "4");
        // Items are counted from 0 here but answered from 1. Item 1 answers buttonIndex 2, and the
        // cancel title is appended as item 2, which answers 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRun.md(page, "actionSheet", sheet, "5");
        assertEquals("Close", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[2]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Both sheets are answered after this one idle, so the first answer is not waited for
        // before the second sheet opens.
        AppRun.idle();
        assertTrue(AppRun.urls(page).contains(AppRun.callback("4", "{\"buttonIndex\":2}", null)));
        assertTrue(AppRun.urls(page).contains(AppRun.callback("5", "{\"buttonIndex\":3}", null)));
    }

    @Test
    public void pickerAnswersTheDateItOpenedOn() {
        MDWebview page = new AppRun().page("root");
        // date_time shows a date picker first. Confirming it opens a second dialog, and that
        // dialog's button1, the positive button id, gives the final answer.
        AppRun.md(page, "openPicker", "{\"type\":\"date_time\",\"date\":\"2016-02-29 08:30\"}", "6");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppRun.idle();
        // The answered month equals the month written in the input text, not a count starting from
        // 0.
        assertTrue(AppRun.urls(page).contains(AppRun.callback("6",
                "{\"year\":2016,\"month\":2,\"day\":29,\"hour\":8,\"minute\":30}", null)));
    }
}
