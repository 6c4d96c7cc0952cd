/*
 * Receives document-cache events and queues a PdfCacheTask, unless the template's pdfView is "0".
 */
package com.bokecc.sdk.mobile.live;

import com.bokecc.socket.emitter.Emitter;

class PdfCacheListener implements Emitter.Listener{

    final DWLive live;

    PdfCacheListener(DWLive live){
        this.live = live;
    }

    @Override
    public void call(Object... args) {
        // pdfView 为 "0" 时不缓存文档
        if ("0".equals(live.templateInfo.getPdfView())) {
            return;
        }
        // String.valueOf turns a null argument into the text "null". That text later parses to
        // JSON null instead of being dropped.
        String data = String.valueOf(args[0]);
        ThreadPoolManager.getInstance().execute(new PdfCacheTask(this, data));
    }
}
