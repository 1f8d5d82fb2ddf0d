/*
 * Color utilities for bitmaps, alpha and contrast. getDominantColor samples pixels on a grid and
 * finds the hue bucket with the largest weighted total. Among the stored samples of that hue, it
 * picks the one whose saturation/value cell accumulates the most weight. findMinimumContrastColor
 * binary-searches a color's LAB lightness until it meets a contrast ratio against another color.
 * The alpha helpers either replace the alpha byte or blend white over a color.
 */
package app.purchase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.SparseArray
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 色に関するヘルパークラス
 */
object ColorHelper {

  /**
   * 色の中から代表色を抽出する。
   *
   * @param bitmap          対象となるBitmap
   * @param useAreaAverage  true なら彩度＊明度、false なら彩度の負値で各色を重み付けする
   * @param desireLength    抽出した色を格納する配列のサイズ
   * @return 代表色
   */
  fun getDominantColor(
    bitmap: Bitmap,
    useAreaAverage: Boolean = true,
    desireLength: Int = 40
  ): Int {

    // The sampling step applies to both rows and columns. A 100x100 bitmap with desireLength 40
    // gives sqrt(250) truncated to 15, so rows and columns 0, 15, ..., 90 are read, 49 pixels in
    // all. The max with 1 keeps small bitmaps from getting a zero step.
    val h = bitmap.height //画像の縦
    val w = bitmap.width //画像の横

    //任意の画素を取る時の間隔
    val space = max(sqrt(((w * h).toDouble() / desireLength.toDouble())).toInt(), 1)

    val hsv = FloatArray(3) //色相・彩度・明度を格納する
    val sumColors = FloatArray(360)
    //抽出した色を格納する配列
    val colors = IntArray(desireLength)

    var amountH: Float
    // If no sampled pixel is opaque enough, this stays -1. The second pass then matches nothing
    // and opaque black is returned.
    var max_index = -1
    var max_sum = -1.0f
    var length = 0
    var i = 0
    while (i < h) {
      var j = 0
      while (j < w) {
        val pixel = bitmap.getPixel(j, i)
        val alpha = pixel shr 24 and 255

        //透明に近い場合には処理の対象外
        if (alpha < 128) { //255～0 (255:完全な不透明〜0:完全な透明)
          j += space
          continue
        }
        //アルファ分透明にしているが、完全な不透明で扱う
        val opaquePixel = -0x1000000 or pixel

        //色相と彩度、明度をとる
        //hue : 色相 (0～360)
        //saturation : 彩度 (0～1)
        //value : 明度 (0～1)
        Color.colorToHSV(opaquePixel, hsv)

        val hue = hsv[0].toInt() // 色相

        if (hue in 0..359) {
          // countが最大値を超えない限りは色リストに色を放り込む
          if (length < desireLength) {
            // Only the first desireLength qualifying samples are stored, so the second pass sees
            // only these, while the hue totals count every sample.
            colors[length] = opaquePixel
            length++
          }

          // モードによって加算する値が変わる
          val newValue = if (useAreaAverage)
            hsv[1] * hsv[2] //彩度＊明度：より鮮やかな色の値を持つ
          else
            -hsv[1] // 彩度の負値

          // 画素からその画素項の色を見てそれぞれの色相項に値を足しまくる
          amountH = sumColors[hue]
          amountH += newValue
          sumColors[hue] = amountH
          // 最大値を超えた場合、最大値を更新
          if (amountH > max_sum) {
            max_index = hue
            max_sum = amountH
          }
        }
        j += space
      }
      i += space
    }

    // S と V のみに着目
    val svSums = SparseArray<Float>()
    var maxSum = -1.0f
    var pickColor = -0x1000000

    // 積和の計算（H固定の上）
    val colorLength = length
    for (j in 0 until colorLength) {
      /* 1) Hを固定して、SVの積和を考える */
      val color = colors[j]
      Color.colorToHSV(color, hsv)
      /* 2) Hが最大の色相の範囲に収まるもののみに着目 */
      if (hsv[0].toInt() == max_index) {
        /* 3) HSVの色を S*100+V*10000の値の参照テーブルに格納 */
        /* 4) 同じキーの値を合計する */
        val saturation = hsv[1]
        val value = hsv[2]
        // Each cell is keyed by value, then saturation, at hundredth steps. For example, value 0.5
        // and saturation 0.8 give 5000 + 80 = 5080.
        val key = (value * 10000f).toInt() + (saturation * 100f).toInt()
        val newValue = if (useAreaAverage) saturation * value else -saturation
        val oldValue = svSums.get(key)
        val sum: Float = if (oldValue == null) {
          // 初期時点のみここが呼ばれる
          newValue
        } else {
          oldValue + newValue
        }
        svSums.put(key, sum)
        /* 5) 最も大きい数字を持つ色が代表色 */
        if (sum > maxSum) {
          // Whichever color last lifts a cell's running total above the best total so far becomes
          // the pick.
          maxSum = sum
          pickColor = color
        }
      }
    }

    return pickColor
  }

  fun withAlpha(color: Int, alpha: Int): Int {
    var alpha = alpha
    // Alpha is clamped to 0..255 (for example, 300 becomes 255), then it replaces the top byte
    // while the RGB bits are kept.
    if (alpha < 0) alpha = 0 else if (alpha > 255) alpha = 255
    return alpha shl 24 or (color and 0x00FFFFFF)
  }

  /**
   * Blends white at the given fraction over the color. For example, 0.25 gives white with alpha 63
   * (255 * 0.25 truncated).
   */
  fun withAlphaFactor(color: Int, alpha: Float): Int =
    ColorUtils.compositeColors(
      ColorUtils.setAlphaComponent(Color.WHITE, (255 * alpha).toInt()), color
    )

  /**
   * Finds a suitable color that matches the given contrast ratio with colorToMatch.
   *
   * @param color        原色.
   * @param colorToMatch 対象の色.
   * @param isBackground true なら原色を前景色、対象の色を背景色として扱う.
   * @param ratio        最小のコントラスト比.
   * @return 原色をできるだけ維持しつつ、ratio で指定されたコントラストを持つ、きれいな色.
   */
  fun findMinimumContrastColor(
    color: Int,
    colorToMatch: Int,
    isBackground: Boolean,
    ratio: Double
  ): Int {
    var fg = if (isBackground) color else colorToMatch
    var bg = if (isBackground) colorToMatch else color
    // The color is returned unchanged when the pair already meets the ratio.
    if (ColorUtils.calculateContrast(fg, bg) >= ratio) {
      return color
    }
    val lab = DoubleArray(3)
    // In both modes this is the original color, so only its lightness is searched while its a and
    // b components stay fixed.
    ColorUtils.colorToLAB(if (isBackground) fg else bg, lab)
    var low = 0.0
    var high = lab[0]
    val included = 0.00001
    val maxIterations = 15
    var iterations = 0
    // Searches lightness between 0 and the color's own L, for at most 15 halvings or until the
    // interval is under 0.00001. low tracks the last lightness whose contrast exceeded ratio.
    while (iterations < maxIterations && high - low > included) {
      val l = (low + high) / 2
      if (isBackground) {
        fg = ColorUtils.LABToColor(l, lab[1], lab[2])
      } else {
        bg = ColorUtils.LABToColor(l, lab[1], lab[2])
      }
      if (ColorUtils.calculateContrast(fg, bg) > ratio) {
        low = l
      } else {
        high = l
      }
      iterations++
    }
    // If no step exceeded the ratio, low is still 0 and the lightness-0 color is returned.
    return ColorUtils.LABToColor(low, lab[1], lab[2])
  }

  fun getColor(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
}
