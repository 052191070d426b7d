package com.pelbevex.mr3.api.util

private[mr3] object MR3ConfUtils {

  /**
   * Returns the bounds of the name in the innermost `${name}` of eval: start just after "${" and
   * end exclusive, or {-1, -1} if there is none. An empty name and a name holding '$' or ' ' do not
   * count. Same rule as Hadoop's (private) Configuration.findSubVariable.
   */
  def findSubVariable(eval: String): Array[Int] = {
    var matchStart = 1
    var leftBrace = eval.indexOf('{', matchStart)
    // "{c" is the shortest text that can follow '$' before the right brace of "${c}"
    while (leftBrace > 0 && leftBrace + "{c".length < eval.length) {
      if (eval.charAt(leftBrace - 1) == '$') {
        val subStart = leftBrace + 1
        var i = subStart
        while (i < eval.length && !"}$ ".contains(eval.charAt(i))) i += 1
        if (i == eval.length) {
          return Array(-1, -1)
        } else if (eval.charAt(i) == '}' && i > subStart) {
          return Array(subStart, i)
        }
        matchStart = i + 1
      } else {
        matchStart = leftBrace + 1
      }
      leftBrace = eval.indexOf('{', matchStart)
    }
    Array(-1, -1)
  }
}
