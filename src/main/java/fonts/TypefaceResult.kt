package fonts

import android.graphics.Typeface

/** Outcome of a font request: status 0 carries [typeface], any other status is the failure. */
class TypefaceResult(val status: Int, val typeface: Typeface?)
