/* Stand-in for the Vosk native library (see README, "Stand-ins"): the one call that the app makes
 * through JNA. The stand-in's model knows every Russian word: a word of Cyrillic letters (and
 * hyphens) is found, anything else is not. */
#include <string.h>

int vosk_model_find_word(void *model, const char *word) {
    const unsigned char *p = (const unsigned char *) word;
    int letters = 0;
    if (model == 0 || p == 0 || *p == 0) return -1;
    while (*p) {
        if (*p == '-') { p++; continue; }
        /* Cyrillic letters are two UTF-8 bytes: D0 90..BF, D1 80..8F (а..я), D0 81 and D1 91 (Ё, ё). */
        if ((p[0] == 0xD0 && ((p[1] >= 0x90 && p[1] <= 0xBF) || p[1] == 0x81)) ||
            (p[0] == 0xD1 && ((p[1] >= 0x80 && p[1] <= 0x8F) || p[1] == 0x91))) {
            p += 2;
            letters++;
            continue;
        }
        return -1;
    }
    return letters > 0 ? (int) strlen(word) : -1;
}
