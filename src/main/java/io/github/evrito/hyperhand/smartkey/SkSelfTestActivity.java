/*
 * Runs SkSelfTest once when created, logs its text report or its crash under the HHSKTest tag, and
 * finishes without setting any content view.
 */
package io.github.evrito.hyperhand.smartkey;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.github.evrito.hyperhand.smartkey.hook.SkSelfTest;

/**
 * HyperHand 智能按键：自测入口。
 * 运行 SkSelfTest 并把结果打印至 logcat（标签 HHSKTest），随即结束。
 */
public class SkSelfTestActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            String out = SkSelfTest.run();
            Log.i("HHSKTest", out);
        } catch (Throwable t) {
            Log.e("HHSKTest", "self test crashed", t);
        }
        // Reached whether the test returned or threw.
        finish();
    }
}
