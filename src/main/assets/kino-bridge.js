// Most mezi stránkou a aplikací: window.__kino.call(method, args) vrací Promise, kterou aplikace
// vyřídí přes settle(id, ok, payloadText); emit(channel, payloadText) doručí události těm, kdo se
// přihlásili přes on(channel, fn). payloadText je text JSON, nebo "" bez obsahu.
(function () {
  if (window.__kino) return;
  var pending = {};
  var listeners = {};
  var seq = 0;

  function parse(text) {
    return text ? JSON.parse(text) : null;
  }

  window.__kino = {
    call: function (method, args) {
      var id = 'k' + (++seq) + '-' + Date.now();
      return new Promise(function (resolve, reject) {
        pending[id] = { resolve: resolve, reject: reject };
        try {
          window.KinoNative.call(id, method, JSON.stringify(args || {}));
        } catch (e) {
          delete pending[id];
          reject(e);
        }
      });
    },
    settle: function (id, ok, payloadText) {
      var p = pending[id];
      if (!p) return;
      delete pending[id];
      var payload = parse(payloadText);
      if (ok) p.resolve(payload);
      else p.reject(new Error((payload && payload.message) || 'Volání se nepovedlo'));
    },
    emit: function (channel, payloadText) {
      var payload = parse(payloadText);
      (listeners[channel] || []).slice().forEach(function (fn) { fn(payload); });
    },
    on: function (channel, fn) {
      (listeners[channel] = listeners[channel] || []).push(fn);
    }
  };
})();
