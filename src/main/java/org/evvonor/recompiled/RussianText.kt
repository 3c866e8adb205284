package org.evvonor.recompiled

// Restores Cyrillic in text where Russian letters come out as accented Latin ones.
object RussianText {
    /**
     * Any of these keys in the text switches decoding on for the whole text.
     */
    private val letters: Map<Char, Char> = mapOf(
        'È' to 'Б', 'É' to 'Г', 'Ä' to 'Д', 'Æ' to 'Ж', 'Ü' to 'И', 'Û' to 'Й',
        'À' to 'Л', 'Á' to 'П', 'Ý' to 'У', 'Ô' to 'Ф', 'Ù' to 'Ц', 'Ú' to 'Ч',
        'Ã' to 'Ш', 'Å' to 'Ы', 'Ê' to 'Ь', 'Ë' to 'Э', 'Ó' to 'Ю', 'Â' to 'Я',
        'à' to 'а', 'á' to 'б', 'â' to 'в', 'ã' to 'г', 'ä' to 'д', 'æ' to 'ж',
        'ð' to 'з', 'è' to 'и', 'é' to 'й', 'ê' to 'к', 'ë' to 'л', 'Ð' to 'м',
        'ò' to 'н', 'ó' to 'п', 'ô' to 'т', 'Ç' to 'ф', 'ù' to 'ц', 'ú' to 'ч',
        'Õ' to 'ш', 'õ' to 'ъ', 'Ñ' to 'ы', 'å' to 'ь', 'ç' to 'э', 'Ö' to 'ю',
        'ö' to 'я',
    )

    // Latin letters that look like Cyrillic ones.
    private val lookalikes = "ABCEHKMOPTXacepoxy".zip("АВСЕНКМОРТХасероху").toMap()

    // Words are only mapped once the text holds an encoded letter; a '3' followed by
    // an encoded letter stands for 'З'.
    fun decode(text: String): String =
        if (text.any(letters::containsKey)) text.replace(Regex("""\s+|\S+""")) { word ->
            val pureLatin = word.value.all {
                (it !in 'A'..'Z' && it !in 'a'..'z') || it in lookalikes
            }
            // Whitespace runs are matched as well, so spacing is kept. Lookalikes are swapped only
            // when every Latin letter in the word is one.
            val out = StringBuilder()
            // A '3' becomes 'З' only when the next character is a key of letters.
            word.value.forEachIndexed { i, c ->
                out.append(
                    letters[c] ?: lookalikes[c].takeIf { pureLatin }
                        ?: if (c == '3' && word.value.getOrNull(i + 1) in letters.keys) 'З' else c
                )
            }
            out
        } else {
            // Text with no key of letters, lookalikes included, comes back unchanged.
            text
        }
}
