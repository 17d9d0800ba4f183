/*
 * Converts style strings of the form "name: value; name: value" into RectF geometry, recognising
 * left, top, width and height. Values are read by parseValue as their leading run of digits.
 * applyStyle updates a rect passed in and returns that same object, while getRectFromStyle builds
 * a new rect or returns null when nothing was recognised.
 */
package com.draratro.drbd.epubreader2.opf

import android.graphics.RectF
import java.util.Locale
import java.util.regex.Pattern

class ParseUtils {
    companion object {
        /**
         * Group 1 is the leading digits, possibly empty, and group 2 is the rest of the string.
         * "12.5px" yields "12", while "-5px" and "auto" yield an empty group 1.
         */
        private val valPattern: Pattern = Pattern.compile("(\\d*)(.*)")

        @JvmStatic
        fun applyStyle(rc: RectF?, styleProp: String?): RectF? {
            // A null rc returns null and the style is ignored.
            var res: RectF? = null
            var newWidth: Float? = null
            var newHeight: Float? = null
            if (rc != null) {
                // res is the same object as rc, so the caller's rect is changed in place.
                res = rc
                if (styleProp != null) {
                    for (curProp in styleProp.split(*charArrayOf(';'))) {
                        val curPropArr = curProp.split(*charArrayOf(':'))
                        // An entry needs exactly one colon; "a:b:c" is skipped whole.
                        // getRectFromStyle accepts more than one colon and uses the second part.
                        if (curPropArr.size == 2) {
                            val paramName = curPropArr[0].trim()
                            val paramVal = curPropArr[1].trim()
                            when (paramName.lowercase(Locale.US)) {
                                "left" -> rc.left = parseValue(paramVal).toFloat()
                                "top" -> rc.top = parseValue(paramVal).toFloat()
                                "width" -> newWidth = parseValue(paramVal).toFloat()
                                "height" -> newHeight = parseValue(paramVal).toFloat()
                                else -> {
                                }
                            }
                        }
                    }
                }
                // Width and height are applied after the loop so that a left or top given later
                // still counts. For "width:100; left:20", left becomes 20 and right becomes 120.
                // Without a left entry, the rect's existing left is used.
                if (newWidth != null) {
                    res.right = res.left + newWidth.toFloat()
                }
                if (newHeight != null) {
                    res.bottom = res.top + newHeight.toFloat()
                }
            }
            return res
        }

        @JvmStatic
        fun getRectFromStyle(htmlPathName: String?): RectF? {
            var res: RectF? = null
            var left = 0.0F
            var top = 0.0F
            var width = 0.0F
            var height = 0.0F
            // The flag is set only when one of the four recognised names appears. Unknown names
            // take the continue branch and skip it.
            var reslutYesNo = false
            if (htmlPathName != null) {
                for (curProp in htmlPathName.split(*charArrayOf(';'))) {
                    val curPropArr = curProp.split(*charArrayOf(':'))
                    if (curPropArr.size > 1) {
                        val paramName = curPropArr[0].trim()
                        val paramVal = curPropArr[1].trim()

                        when (paramName.lowercase(Locale.US)) {
                            "left" -> {
                                left = parseValue(paramVal).toFloat()
                            }
                            "top" -> {
                                top = parseValue(paramVal).toFloat()
                            }
                            "width" -> {
                                width = parseValue(paramVal).toFloat()
                            }
                            "height" -> {
                                height = parseValue(paramVal).toFloat()
                            }
                            else -> {
                                continue
                            }
                        }
                        reslutYesNo = true
                    }
                }
            }
            if (reslutYesNo == true) {
                // Missing values default to 0. For "left:10px; width:100px" the result is
                // RectF(10, 0, 110, 0).
                res = RectF(left, top, width + left, height + top)
            }
            return res
        }

        @JvmStatic
        fun parseValue(value: String): Int {
            val matcher = valPattern.matcher(value)
            // The pattern can match an empty string, so find succeeds at position 0 on any input,
            // including an empty one.
            if (matcher?.find() == true) {
                matcher.group(1)?.let {
                    // An empty digit run, or one too long to fit in an Int, gives null here and so
                    // returns 0.
                    val parsedValue: Int? = it.toIntOrNull()
                    return parsedValue ?: 0
                }
            }
            return 0
        }
    }
}
