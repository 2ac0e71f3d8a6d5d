/*
 * Wraps one flag for enabling JavaScript, which default() sets to true; its toString prefixes the
 * class name, unlike several sibling configs.
 */
package config

class JavascriptConfig(val isJavaScriptEnabled: Boolean) {

    companion object {
        @JvmStatic
        fun default(): JavascriptConfig {
            return JavascriptConfig(
                isJavaScriptEnabled = true
            )
        }
    }

    override fun toString(): String {
        return "JavascriptConfig(isJavascriptEnabled=$isJavaScriptEnabled)"
    }
}
