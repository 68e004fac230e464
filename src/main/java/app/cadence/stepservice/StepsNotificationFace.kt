/*
 * Builds the two layouts of the step notification, with the step count and a goal progress strip
 * drawn as bitmaps. `views` reads night mode to pick a palette, then works out lit ticks, the
 * caption and whether the goal is reached. It renders one bar bitmap and gives it to both the
 * compact and expanded layouts. Only the count is drawn at a separate size for each layout. A goal
 * of zero or less lights no ticks and gives a fixed caption.
 */
package app.cadence.stepservice

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.core.content.res.ResourcesCompat
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Rendu de la notification.
 *
 * Le compte de pas et le bandeau d'avancement (une case par vingt-quatrième
 * de l'objectif) sont dessinés dans des bitmaps.
 */
object StepsNotificationFace {
  const val TICKS = 24

  fun isDark(context: Context): Boolean =
    (context.resources.configuration.uiMode and
      Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

  /** Milliers séparés par des espaces. */
  fun format(n: Int): String = String.format(Locale.ROOT, "%,d", n).replace(',', ' ')

  /** Cases à éclairer, de 0 à TICKS, selon la part de l'objectif atteinte. */
  fun litTicks(steps: Int, goal: Int): Int =
    if (goal <= 0) 0
    else min(TICKS, floor(steps.toDouble() / goal * TICKS).toInt())
      .coerceAtLeast(0)

  /** Phrase sous le compte : pas restants, ou surplus une fois l'objectif atteint. */
  fun caption(steps: Int, goal: Int): String {
    // Without a positive goal there is no remainder to show, so only the fixed phrase is returned.
    if (goal <= 0) return "pas aujourd'hui"
    if (steps >= goal) {
      // Reaching the goal exactly gives a surplus of 0. For example, 9500 steps against 8000 gives
      // "1 500 pas au-delà", because `format` turns "1,500" into "1 500".
      return "Objectif atteint, " + format(steps - goal) + " pas au-delà"
    }
    // For example, 5000 steps against 8000 gives "encore 3 000 pas sur 8 000".
    return "encore " + format(goal - steps) + " pas sur " + format(goal)
  }

  fun renderNumber(
    context: Context,
    text: String,
    sizeSp: Float,
    dark: Boolean,
    reached: Boolean = false
  ): Bitmap {
    val metrics = context.resources.displayMetrics
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    paint.typeface = ResourcesCompat.getFont(context, R.font.archivo_black) ?: Typeface.DEFAULT_BOLD
    // The size is converted from sp to pixels, so the user's font scale is applied.
    paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, metrics)
    paint.letterSpacing = -0.03f
    paint.color = if (reached) accent(dark) else if (dark) FG_DARK else FG_LIGHT

    val font = paint.fontMetricsInt
    // The 2 extra pixels leave one pixel on each side, since the text is drawn at x = 1.
    val width = paint.measureText(text).toInt() + 2
    val bitmap =
      Bitmap.createBitmap(max(1, width), max(1, font.descent - font.ascent), Bitmap.Config.ARGB_8888)
    // Tagging the bitmap with the screen density stops the image view from rescaling it as if it
    // were drawn at another density.
    bitmap.density = metrics.densityDpi
    Canvas(bitmap).drawText(text, 1f, -font.ascent.toFloat(), paint)
    return bitmap
  }

  fun renderBar(steps: Int, goal: Int, dark: Boolean): Bitmap {
    val width = 1200
    val height = 60
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // For example, 5000 of 8000 steps gives floor(15.0) = 15 lit ticks, and 10000 steps clamps to
    // 24.
    val lit = litTicks(steps, goal)
    val litPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent(dark) }
    val offPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (dark) OFF_DARK else OFF_LIGHT }

    val gap = 10f
    // (1200 − 10 × 23) / 24 ≈ 40.4 px. Tick 23 then ends exactly at x = 1200.
    val tickWidth = (width - gap * (TICKS - 1)) / TICKS
    for (i in 0 until TICKS) {
      val left = i * (tickWidth + gap)
      // Une case sur six est pleine hauteur, les autres sont raccourcies par le haut.
      val short = if (i % 6 == 0) 0f else height * 0.3f
      canvas.drawRoundRect(
        RectF(left, short, left + tickWidth, height.toFloat()),
        6f,
        6f,
        if (i < lit) litPaint else offPaint
      )
    }
    return bitmap
  }

  /** Vues compacte et étendue de la notification. */
  fun views(context: Context, steps: Int, goal: Int): Pair<RemoteViews, RemoteViews> {
    val dark = isDark(context)
    val bar = renderBar(steps, goal, dark)
    val count = format(steps)
    val caption = caption(steps, goal)
    // `reached` needs a positive goal, matching the accent colour to the "Objectif atteint"
    // caption.
    val reached = goal > 0 && steps >= goal
    val captionColor = if (dark) MUTED_DARK else MUTED_LIGHT

    val compact = RemoteViews(context.packageName, R.layout.cadence_steps_notification)
    compact.setImageViewBitmap(R.id.cadence_steps_count, renderNumber(context, count, 22f, dark, reached))
    compact.setContentDescription(R.id.cadence_steps_count, "$count pas")
    compact.setTextViewText(R.id.cadence_steps_caption, caption)
    compact.setTextColor(R.id.cadence_steps_caption, captionColor)
    compact.setImageViewBitmap(R.id.cadence_steps_bar, bar)

    val expanded = RemoteViews(context.packageName, R.layout.cadence_steps_notification_big)
    expanded.setImageViewBitmap(R.id.cadence_steps_count, renderNumber(context, count, 34f, dark, reached))
    expanded.setContentDescription(R.id.cadence_steps_count, "$count pas")
    expanded.setTextViewText(
      R.id.cadence_steps_caption,
      if (reached || goal <= 0) caption else "pas aujourd'hui, $caption"
    )
    expanded.setTextColor(R.id.cadence_steps_caption, captionColor)
    expanded.setImageViewBitmap(R.id.cadence_steps_bar, bar)

    return compact to expanded
  }

  // Couleurs du compte, de la phrase et du bandeau
  private const val FG_DARK = 0xFFF0ECE3.toInt()
  private const val FG_LIGHT = 0xFF17181A.toInt()
  private const val MUTED_DARK = 0xFFA8A398.toInt()
  private const val MUTED_LIGHT = 0xFF5A5750.toInt()
  private const val ACCENT_DARK = 0xFF2DD4BF.toInt()
  private const val ACCENT_LIGHT = 0xFF0D6B64.toInt()
  private const val OFF_DARK = 0xFF4A4D47.toInt()
  private const val OFF_LIGHT = 0xFFD9D4C9.toInt()

  /**
   * The accent colour fills lit ticks and colours the count once the goal is reached.
   */
  fun accent(dark: Boolean): Int = if (dark) ACCENT_DARK else ACCENT_LIGHT
}
