package bd.dbentities.core

import com.google.gson.{JsonElement, JsonParser}

/** Structured (JSON) data kept as a value; its text form is the JSON. */
class IData(val json: JsonElement) {
  override def toString: String = json.toString
}

object IData {
  def parse(text: String): IData = new IData(JsonParser.parseString(text))
}
