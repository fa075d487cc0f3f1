/** One dashboard row: the code the dashboard acts on, the label it lists and the detail. */
class TPViewRow {
  String code, label, detail;

  TPViewRow(String code, String label, String detail) {
    this.code = code; this.label = label; this.detail = detail;
  }
}
