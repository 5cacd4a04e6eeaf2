// The stand-in server's own VPAID 2.0 ad: it plays its video slot's clip of nothing for 3 s,
// reporting the events a VPAID ad reports, and goes to the store when clicked.
function getVPAIDAd() {
  var listeners = {}, slot, skipped = false;
  function fire(event, arg) {
    (listeners[event] || []).forEach(function (f) { f(arg); });
  }
  return {
    handshakeVersion: function (version) { return '2.0'; },
    subscribe: function (f, event) { (listeners[event] = listeners[event] || []).push(f); },
    unsubscribe: function (f, event) { listeners[event] = (listeners[event] || []).filter(function (g) { return g !== f; }); },
    initAd: function (width, height, viewMode, bitrate, creativeData, environment) {
      slot = environment.slot;
      slot.style.width = width + 'px';
      slot.style.height = height + 'px';
      slot.onclick = function () { fire('AdClickThru', 'https://acme.example/store/dragon-run'); };
      fire('AdLoaded');
    },
    startAd: function () {
      fire('AdStarted');
      fire('AdImpression');
      fire('AdVideoStart');
      setTimeout(function () {
        if (!skipped) {
          fire('AdVideoComplete');
          fire('AdStopped');
        }
      }, 3000);
    },
    skipAd: function () { skipped = true; fire('AdSkipped'); fire('AdStopped'); },
    stopAd: function () { fire('AdStopped'); },
    getAdSkippableState: function () { return true; }
  };
}
