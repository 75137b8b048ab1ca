function send(name, data) { BrownieApp.handleEvent(name, JSON.stringify(data || {})); }
window.onload = function () { send('app:webViewReady'); };
