/*
 * Downloads an image with a plain GET that prefers the cache, and decodes it into the bitmap
 * field. When both target width and height are nonzero, the bytes go through
 * Utilities.getBitmapFromBlob; otherwise they are decoded at full size. A null decode result is
 * converted to an OutOfMemoryError and reported as failure, as is a NullPointerException. A
 * non-200 code or a transport failure also purges the cache entry for this URL and body, so that
 * response is not served from the cache again.
 */
package im.getsocial.sdk.core.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.BasicCommunication;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

import java.net.HttpURLConnection;

public class GetImage extends Operation {

  private int width;
  private int height;
  private String url;
  public Bitmap bitmap;

  /**
   * A width and height of 0 mean the image is decoded without resizing.
   */
  public GetImage(String url) {
    this(url, 0, 0);
  }

  public GetImage(String url, int width, int height) {
    this.url = url;
    this.width = width;
    this.height = height;
  }

  @Override
  public void execute() {
    final BasicCommunication communication = new BasicCommunication(url);
    communication.setPreferCache(true);
    communication.setMethod(Communication.Method.GET);

    CommunicationObserver observer = new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        if (communication.getResponseCode() == HttpURLConnection.HTTP_OK) {
          try {
            byte[] data = communication.getResponseBody();

            // Both sizes must be nonzero for resizing; for example, 100 by 0 decodes at full size.
            if (width != 0 && height != 0) {
              bitmap = Utilities.getBitmapFromBlob(data, width, height, true);
            } else {
              bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

            if (bitmap == null) {
              // Throwing here sends undecodable data into the same catch block as real memory
              // exhaustion.
              throw new OutOfMemoryError();
            }

            callObserversOnSuccess();
          } catch (NullPointerException e) {
            callObserversOnFailure();
          } catch (OutOfMemoryError e) {
            callObserversOnFailure();
          }
        } else {
          this.onFailure(communication);
        }
      }

      @Override
      protected void onFailure(Communication communication) {
        // Purging the cache ensures that the next attempt fetches the image again instead of
        // reusing the failed cached response.
        Cache.getInstance().purge(communication.getUrl(), communication.getRequestBody());
        callObserversOnFailure();
      }
    };

    communication.setObserver(observer);
    // This communication is started with run(), where the other operations use runOnMain.
    communication.run();
  }
}
