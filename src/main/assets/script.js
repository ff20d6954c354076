// The conversation screens' page: a message's header opens or folds it; the row of folded read
// messages opens them.
function show(id, visible) {
  var element = document.getElementById(id);
  if (element) element.style.display = visible ? "" : "none";
}
function toggleHeader(id) {
  var body = document.getElementById(id + "_msg");
  var open = body && body.style.display == "none";
  show(id + "_msg", open);
  show(id + "_hl2", open);
  show(id + "_snp", !open);
}
function uncollapse(id, first, last) {
  show(id, false);
  for (var i = first; i <= last; i++) show("mp_" + i, true);
}
