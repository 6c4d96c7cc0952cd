/*
 * Holds one endpoint of a marquee movement: an x position, a y position and an alpha, each read as
 * a double from a JSON object. MarqueeAction builds one bean for its start and one for its end.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MarqueeActionBean  implements Serializable {
   private double xpos;// 滚动的开始和结束x坐标值
   private double ypos;// 滚动的开始和结束y坐标值
   private double alpha;// 滚动的开始和结束透明度

   /**
    * Each absent key falls back to 0, so an empty object gives position (0, 0) with alpha 0; a
    * value that cannot be read as a number makes getDouble throw JSONException.
    */
   public MarqueeActionBean(JSONObject marquee) throws JSONException {
      if (marquee.has("xpos")) {
         xpos = marquee.getDouble("xpos");
      } else {
         xpos = 0;
      }
      if (marquee.has("ypos")) {
         ypos = marquee.getDouble("ypos");
      } else {
         ypos = 0;
      }
      if (marquee.has("alpha")) {
         alpha = marquee.getDouble("alpha");
      } else {
         alpha = 0;
      }
   }

   public double getXpos() {
      return xpos;
   }

   public void setXpos(double xpos) {
      this.xpos = xpos;
   }

   public double getYpos() {
      return ypos;
   }

   public void setYpos(double ypos) {
      this.ypos = ypos;
   }

   public double getAlpha() {
      return alpha;
   }

   public void setAlpha(double alpha) {
      this.alpha = alpha;
   }

   @Override
   public String toString() {
      return "MarqueeActionBean{" +
              "xpos=" + xpos +
              ", ypos=" + ypos +
              ", alpha=" + alpha +
              '}';
   }
}
