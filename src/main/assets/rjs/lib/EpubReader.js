// The viewer page's reader: shows one spine item at a time in the given frame.
var EpubReader = (function () {
  var pkg = null, index = 0, frame = null;
  function show(i) {
    if (!pkg || i < 0 || i >= pkg.spine.length) return false;
    index = i;
    frame.src = pkg.spine[i];
    return true;
  }
  function open(epubUrl, target) {
    frame = target;
    frame.addEventListener("load", function () {
      var doc = frame.contentDocument;
      if (!doc || !doc.head) return;
      var link = doc.createElement("link");
      link.rel = "stylesheet";
      link.href = new URL("css/content_override_Android.css", location.href).href;
      doc.head.appendChild(link);
    });
    return Readium.openPackage(epubUrl).then(function (p) { pkg = p; show(0); return p; });
  }
  return {
    open: open,
    openSpineItem: show,
    nextSpineItem: function () { return show(index + 1); },
    previousSpineItem: function () { return show(index - 1); },
    currentSpineItem: function () { return index; }
  };
})();
