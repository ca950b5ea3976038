// Runs in the probe page; leaves {u, b, log} as a JSON string in window.__r1.
(function (vid, page) {
  function done(u, b, log) { window.__r1 = JSON.stringify({u: u, b: b, log: log}); }
  fetch('/video/' + vid + '.json?legacy=true&embedder=' + encodeURIComponent(page))
    .then(function (r) { return r.text(); })
    .then(function (t) {
      try {
        var j = JSON.parse(t), q = j.qualities && j.qualities.auto && j.qualities.auto[0];
        done(q && q.url || '', t.length, j.error ? j.error.title : 'ok');
      } catch (e) { done('', t.length, 'parse: ' + e); }
    }, function (e) { done('', 0, 'fetch: ' + e); });
})(__VID__, __PAGE__);
