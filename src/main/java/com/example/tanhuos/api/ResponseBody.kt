/*
 * Holds a response's data field as an untyped Gson JSON tree.
 */
package com.example.tanhuos.api

import com.google.gson.JsonElement

class ResponseBody(val data: JsonElement)
