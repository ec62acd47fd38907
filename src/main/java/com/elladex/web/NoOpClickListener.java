/*
 * Dialog button handler that does nothing, for buttons that need only the dialog's own dismissal.
 */
package com.elladex.web;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

      /** コンストラクタ */
      NoOpClickListener(MainActivity activity) {}

      /** クリックハンドラ */
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // do nothing.
      };
    }
