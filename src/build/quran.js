// Writes the Quran text that QuranData.load reads, from quran-json's dist/quran.json:
// suras.tsv ("number|name|ayaCount|type") and quran.txt ("sura|aya|text").
const fs = require('fs');
const [, , json, out] = process.argv;
const suras = [], ayas = [];
for (const s of JSON.parse(fs.readFileSync(json, 'utf8'))) {
  const type = s.type === 'meccan' ? 'Meccan' : 'Medinan';
  suras.push([s.id, s.name, s.total_verses, type].join('|'));
  for (const v of s.verses) ayas.push([s.id, v.id, v.text].join('|'));
}
fs.writeFileSync(out + '/suras.tsv', suras.join('\n') + '\n');
fs.writeFileSync(out + '/quran.txt', ayas.join('\n') + '\n');
