// Plain stand-in for the EPUB rendering library: reads an unpacked EPUB served over HTTP
// (container.xml -> package document -> spine) and nothing more.
var Readium = (function () {
  function fetchText(url) {
    return fetch(url).then(function (r) {
      if (!r.ok) throw new Error(r.status + " " + url);
      return r.text();
    });
  }
  function parseXml(text) { return new DOMParser().parseFromString(text, "application/xml"); }
  function openPackage(base) {
    if (base.charAt(base.length - 1) !== "/") base += "/";
    return fetchText(base + "META-INF/container.xml").then(function (text) {
      var opfPath = parseXml(text).querySelector("rootfile").getAttribute("full-path");
      var opfUrl = new URL(opfPath, base).href;
      return fetchText(opfUrl).then(function (opfText) {
        var opf = parseXml(opfText), items = {};
        opf.querySelectorAll("manifest > item").forEach(function (it) {
          items[it.getAttribute("id")] = new URL(it.getAttribute("href"), opfUrl).href;
        });
        var spine = [];
        opf.querySelectorAll("spine > itemref").forEach(function (ref) {
          if (items[ref.getAttribute("idref")]) spine.push(items[ref.getAttribute("idref")]);
        });
        return { base: base, packageUrl: opfUrl, spine: spine };
      });
    });
  }
  return { fetchText: fetchText, openPackage: openPackage };
})();
