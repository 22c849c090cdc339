/*
 * Maps the numeric field codes in an IDAT table of contents to named fields, and sends each field
 * to the matching consumer method through accept. Codes not listed resolve to IGNORED, so unknown
 * sections can be handed to a consumer without a special case. The parser uses allExceptIgnored as
 * its default field selection, and each constant passes its own fieldName so that consumer errors
 * can name the field.
 */
package bd.nexus.io.idat;

import java.util.EnumSet;

enum IdatField {
  IGNORED("ignored", (short) 0) {
    @Override
    <T> void accept(IdatFieldConsumer<T> visitor, T input) {
      visitor.acceptIgnored(fieldName, input);
    }
  },
  PROBE_COUNT("probeCount", (short) 1000) {
    @Override
    <T> void accept(IdatFieldConsumer<T> visitor, T input) {
      visitor.acceptProbeCount(fieldName, input);
    }
  },
  PROBE_ADDRESS_IDS("probeAddressIds", (short) 102) {
    @Override
    <T> void accept(IdatFieldConsumer<T> visitor, T input) {
      visitor.acceptProbeAddressIds(fieldName, input);
    }
  },
  PROBE_MEANS("probeMeans", (short) 104) {
    @Override
    <T> void accept(IdatFieldConsumer<T> visitor, T input) {
      visitor.acceptProbeMeans(fieldName, input);
    }
  },
  CHIP_BARCODE("chipBarcode", (short) 402) {
    @Override
    <T> void accept(IdatFieldConsumer<T> visitor, T input) {
      visitor.acceptChipBarcode(fieldName, input);
    }
  },
  CHIP_TYPE("chipType", (short) 403) {
    @Override
    <T> void accept(IdatFieldConsumer<T> visitor, T input) {
      visitor.acceptChipType(fieldName, input);
    }
  },
  CHIP_CELL("chipCell", (short) 404) {
    @Override
    <T> void accept(IdatFieldConsumer<T> visitor, T input) {
      visitor.acceptChipCell(fieldName, input);
    }
  };

  String fieldName;
  short fieldCode;

  /**
   * Double dispatch: each constant calls the one consumer method for its field, so adding a
   * constant forces a matching consumer method.
   */
  abstract <T> void accept(IdatFieldConsumer<T> visitor, T input);

  /**
   * Drops IGNORED so that table entries with unknown codes are filtered out before any reading
   * happens.
   */
  static EnumSet<IdatField> allExceptIgnored() {
    EnumSet<IdatField> fields = EnumSet.allOf(IdatField.class);
    fields.remove(IGNORED);
    return fields;
  }

  /**
   * Linear search over all seven constants; for example code 104 gives PROBE_MEANS, while 999
   * matches nothing and gives IGNORED rather than failing.
   */
  static IdatField valueOf(short fieldCode) {
    for (IdatField value : IdatField.values()) {
      if (value.getFieldCode() == fieldCode) {
        return value;
      }
    }
    return IGNORED;
  }

  IdatField(String fieldName, short fieldCode) {
    this.fieldName = fieldName;
    this.fieldCode = fieldCode;
  }

  public String getFieldName() {
    return fieldName;
  }

  public short getFieldCode() {
    return fieldCode;
  }
}
