// Template the stand-in ad server sends for the app wall: one row per app, a tap on a row
// opens that app's ad and the Close button dismisses the wall.
function render(response) {
  document.body.style.cssText = 'margin:0;padding:16px;background:#fff;color:#000;font-family:sans-serif';
  var close = document.createElement('button');
  close.textContent = 'Close';
  close.style.cssText = 'float:right;padding:8px 16px';
  close.onclick = function () { tapfortap.close(); };
  document.body.appendChild(close);
  response.ads.forEach(function (ad, position) {
    var row = document.createElement('div');
    row.style.cssText = 'clear:both;display:flex;align-items:center;padding:8px 0';
    row.innerHTML = '<img width="64" height="64"> <span style="margin-left:12px"></span>';
    row.firstChild.src = ad.image_file_url || ad.image_url;
    row.lastChild.textContent = ad.title || ad.url;
    row.onclick = function () { tapfortap.tap(position); };
    document.body.appendChild(row);
  });
}
