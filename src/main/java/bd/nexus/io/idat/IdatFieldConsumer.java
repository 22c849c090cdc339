/*
 * Receives one callback per IDAT field kind, each with the field's name for messages and the input
 * to read that field's value from.
 */
package bd.nexus.io.idat;

interface IdatFieldConsumer<T> {

  void acceptIgnored(String fieldName, T input);

  void acceptProbeCount(String fieldName, T input);

  void acceptProbeAddressIds(String fieldName, T input);

  void acceptProbeMeans(String fieldName, T input);

  void acceptChipBarcode(String fieldName, T input);

  void acceptChipType(String fieldName, T input);

  void acceptChipCell(String fieldName, T input);
}
