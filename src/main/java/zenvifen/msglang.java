/*
 * Gson maps JSON keys no_language_id, bl_lang_is_active and bl_lang_is_main onto these int fields.
 */
package zenvifen;

import com.google.gson.annotations.SerializedName;

public class msglang  {


@SerializedName("no_language_id")
int

id;

@SerializedName("bl_lang_is_active")
int
active

;

@SerializedName("bl_lang_is_main")
int
ismain

;

}
