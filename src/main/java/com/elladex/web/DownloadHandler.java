/*
 * Serves WebView downloads by handing them to the system DownloadManager, saving into the public
 * Downloads directory under the URL's last path segment. When that name is taken it adds a counter
 * before the extension until it finds a free name. It then enqueues the request with the page's
 * MIME type, allowing both Wi-Fi and mobile networks.
 */
package com.elladex.web;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;

import java.io.File;

// WebViewのダウンロードをDownloadManagerで処理します
  class DownloadHandler implements DownloadListener {

    /** Activity instance */
    final MainActivity activity;

    /** コンストラクタ */
    DownloadHandler(MainActivity activity) { this.activity = activity; }

    /**
     * DownloadHandle
     *
     * @param url ダウンロードURL
     * @param userAgent ユーザーエージェント
     * @param contentDisposition Content-Disposition
     * @param mimeType MIMEタイプ
     * @param contentLength コンテンツ長
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

      // ダウンロードURIを生成
      Uri downloadUri = Uri.parse(url);

      // ファイル名を取得
      String downloadName = new File(url).getName();

      // パスのディレクトリを指定
      File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

      // ファイル名を生成する
      downloadName = new File(downloadName).getName();

      // ファイルの存在チェック
      File file = new File(downloadDir, downloadName);
      // Example: with "report.pdf" present, it tries "report_1.pdf", then "report_2.pdf", and so
      // on until a name is free.
      if (file.exists()) {

        // 変数にセット
        String file_name = downloadName;
        String file_ext = "";
        int i = 1;

        // 拡張子が含まれる場合
        if (file_name.lastIndexOf(".") != -1) {

          // ファイル拡張子を分離
          file_ext = file_name.substring(file_name.lastIndexOf("."), file_name.length());

          // ファイル名を分離
          file_name = file_name.substring(0, file_name.lastIndexOf("."));
        }

        // ファイルが存在する場合
        while (file.exists()) {

          // インクリ
          downloadName = String.format("%s_%d%s", file_name, i++, file_ext);

          // オブジェクト生成
          file = new File(downloadDir, downloadName);
        }
      }

      // ファイルパスを設定
      String downloadPath = file.getPath();

      // リクエストに設定
      DownloadManager.Request request = new DownloadManager.Request(downloadUri);

      // ダウンロードマネージャーを指定
      DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

      // オプション設定を追加
      request.setDestinationUri(Uri.fromFile(new File(downloadPath)));
      // The download notification shows the loading text rather than the file name.
      request.setTitle(activity.getString(R.string.loading_text));
      // The two flags are OR-ed, so the download may run on either network type.
      request.setAllowedNetworkTypes(
        DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE
      );
      request.setMimeType(mimeType);

      // ダウンロードを開始
      downloadManager.enqueue(request);
    }
  }
