/*
 * Draws two full-screen, scrollable terms pages, one for sponsors and one for providers, each
 * ending in a single agree button. Both screens build the same four-item LazyColumn: a header row
 * with a back icon, a white card holding the numbered terms text, a full-width agree button and a
 * bottom spacer. Each item body is a LazyItemScope extension that delegates to one of the shared
 * private composables TermsHeader, TermsCard and AgreeButton, so the two screens differ only in
 * titles and card text. No state is kept: the caller's onBack and onAgree lambdas pass straight
 * through to the IconButton and the Button, and the caller decides what agreeing leads to.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.mutedText
import com.teldedex.app.ui.theme.softBackground

/**
 * Sponsor variant of the terms page; padding is the insets supplied by the enclosing layout,
 * onBack fires from the header icon and onAgree fires from the button at the bottom.
 */
@Composable
fun SponsorTermsScreen(
    padding: PaddingValues,
    onBack: () -> Unit,
    onAgree: () -> Unit
) {
    // background is applied before padding(padding), so the soft background also fills the inset
    // area and only the list content is pushed in. Content then sits a further 20 dp inside that,
    // and items are 14 dp apart.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(softBackground)
            .padding(padding),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Each item is its own lazy item, so the header scrolls away with the rest rather than
        // staying pinned at the top.
        item {
            sponsorTermsHeaderItem(onBack)
        }

        // The whole terms card is one item, so all of its sections are composed together once any
        // part of the card is on screen; the text is not split lazily section by section.
        item {
            sponsorTermsCardItem()
        }

        // The agree button comes after the card in the list, so it is reached by scrolling past
        // the terms; nothing here blocks pressing it before the card has been scrolled through.
        item {
            sponsorTermsAgreeItem(onAgree)
        }

        // Worked gap below the button: 14 dp item spacing plus the 24 dp spacer plus 20 dp content
        // padding leaves 58 dp before the inset edge.
        item {
            sponsorTermsBottomSpaceItem()
        }
    }
}

/**
 * Provider variant, laid out exactly like SponsorTermsScreen; only the item functions it calls
 * differ, so layout changes must be made in both screens to keep them matching.
 */
@Composable
fun ProviderTermsScreen(
    padding: PaddingValues,
    onBack: () -> Unit,
    onAgree: () -> Unit
) {
    // Same modifier order and spacing as the sponsor list: background under the insets, then 20 dp
    // content padding and 14 dp between items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(softBackground)
            .padding(padding),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            providerTermsHeaderItem(onBack)
        }

        item {
            providerTermsCardItem()
        }

        item {
            providerTermsAgreeItem(onAgree)
        }

        item {
            providerTermsBottomSpaceItem()
        }
    }
}

/**
 * One numbered section of the provider card: the bold title sits above the muted body text, with 5
 * dp between them.
 */
@Composable
private fun ProviderTermSection(
    title: String,
    body: String
) {
    // The 5 dp spacing inside a section is smaller than the card's 14 dp spacing between sections,
    // which is what groups each title with its own body.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, color = darkText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(body, color = mutedText, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Sponsor counterpart of ProviderTermSection with identical styling, so a style change made to one
 * does not reach the other.
 */
@Composable
private fun SponsorTermSection(
    title: String,
    body: String
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, color = darkText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(body, color = mutedText, style = MaterialTheme.typography.bodyMedium)
    }
}

// The items of the sponsor and provider terms screens: a header with Back, the terms card, the
// agree button and the space below it.

@Composable
private fun TermsHeader(title: String, onBack: () -> Unit) {
    // Vertical centering keeps the 48 dp icon button and the single-line title on a shared
    // midline.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The back icon has no default action; onBack is its only effect, and the content
        // description is what screen readers announce for it.
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Kembali") }
        Text(title, color = DarkText, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Wraps whatever content the caller supplies, so padding and spacing inside the card come from the
 * caller's Column, not from here.
 */
@Composable
private fun TermsCard(content: @Composable () -> Unit) {
    // The white container and 1 dp elevation are set here rather than inside the content.
    Card(
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) { content() }
}

/**
 * Shared by both screens; the label text is fixed here, so both agree buttons always show the same
 * wording.
 */
@Composable
private fun AgreeButton(onAgree: () -> Unit) {
    // fillMaxWidth stretches the button to the list width minus the 20 dp content padding on each
    // side.
    Button(
        onClick = onAgree,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = LocalGreen),
        shape = RoundedCornerShape(8.dp)
    ) { Text("Saya Setuju") }
}

/**
 * Declared on LazyItemScope, so it can only be called from inside an item block; the receiver
 * itself is not used in the body.
 */
@Composable
internal fun LazyItemScope.sponsorTermsHeaderItem(onBack: () -> Unit) = TermsHeader("Syarat Sponsor", onBack)

/**
 * The card's inner Column supplies the 16 dp padding and the 14 dp spacing between the heading and
 * each section.
 */
@Composable
internal fun LazyItemScope.sponsorTermsCardItem() = TermsCard {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The heading uses the same bold weight as the screen title but one type size smaller, so
        // it reads beneath the header.
        Text(
            "SYARAT DAN KETENTUAN SPONSOR HOREHERO",
            color = DarkText,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleMedium
        )
        // Section numbers are part of the title strings, so adding or removing a section means
        // renumbering the later titles by hand.
        SponsorTermSection(
            "Pasal 1 - Peran Sponsor",
            "Sponsor adalah pengguna HoreHero yang mengajak dan membina Penyedia Jasa dengan membagikan kode sponsor miliknya. Sponsor bukan pemberi kerja Penyedia dan tidak mengendalikan pelaksanaan pekerjaan Penyedia."
        )
        SponsorTermSection(
            "Pasal 2 - Persyaratan",
            "Sponsor wajib mengisi data pribadi secara benar dan lengkap, mengunggah foto KTP dan swafoto sambil memegang KTP, serta memiliki rekening bank yang sah atas nama sendiri untuk pencairan komisi."
        )
        SponsorTermSection(
            "Pasal 3 - Komisi Sponsor",
            "Sponsor berhak atas komisi dari transaksi yang berhasil diselesaikan oleh Penyedia yang mendaftar dengan kode sponsornya, sesuai besaran yang ditetapkan HoreHero. Komisi dicatat sebagai saldo referral dan dapat ditarik sesuai ketentuan penarikan dana yang berlaku."
        )
        SponsorTermSection(
            "Pasal 4 - Larangan",
            "Sponsor dilarang menggunakan identitas palsu, membuat pendaftaran atau transaksi fiktif, memanipulasi komisi maupun program referral, serta menjanjikan penghasilan atau keuntungan yang tidak benar kepada calon Penyedia."
        )
        // This last section mentions the agree button by its label, so the wording here should
        // stay in step with the text in AgreeButton.
        SponsorTermSection(
            "Pasal 5 - Persetujuan",
            "Dengan menekan tombol Saya Setuju, Sponsor menyatakan bahwa data yang diberikan adalah benar dan bersedia mematuhi syarat dan ketentuan ini. Pelanggaran dapat mengakibatkan penangguhan akun dan pembatalan komisi."
        )
    }
}

/**
 * Only forwards onAgree; nothing in this file records that the sponsor agreed.
 */
@Composable
internal fun LazyItemScope.sponsorTermsAgreeItem(onAgree: () -> Unit) = AgreeButton(onAgree)

/**
 * Fixed 24 dp spacer that adds room after the button on top of the list's own content padding.
 */
@Composable
internal fun LazyItemScope.sponsorTermsBottomSpaceItem() = Spacer(Modifier.height(24.dp))

/**
 * Same header as the sponsor screen, differing only in its title string.
 */
@Composable
internal fun LazyItemScope.providerTermsHeaderItem(onBack: () -> Unit) = TermsHeader("Syarat Penyedia", onBack)

/**
 * Provider card with ten numbered sections, built with the same padding and spacing as the sponsor
 * card.
 */
@Composable
internal fun LazyItemScope.providerTermsCardItem() = TermsCard {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The heading is a plain literal, as are all the section strings, so the card has no
        // localisation lookup.
        Text(
            "SYARAT DAN KETENTUAN PENYEDIA JASA HOREHERO",
            color = DarkText,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleMedium
        )
        ProviderTermSection(
            "Pasal 1 - Ketentuan Umum",
            "Dengan mendaftar sebagai Penyedia Jasa di aplikasi HoreHero, Penyedia menyatakan telah membaca, memahami, dan menyetujui seluruh syarat dan ketentuan yang berlaku. HoreHero merupakan platform yang mempertemukan pengguna jasa dengan penyedia jasa dan bukan merupakan pemberi kerja, pemberi upah, maupun pihak yang secara langsung mengendalikan pelaksanaan pekerjaan Penyedia."
        )
        // The fee amounts in this text, 25,000 split into 20,000 and 5,000, are literals inside
        // the string; they change only by editing it here.
        ProviderTermSection(
            "Pasal 2 - Persyaratan Pendaftaran",
            "Penyedia wajib berusia minimal 18 tahun, memiliki KTP yang masih berlaku, mengunggah foto KTP dan swafoto sambil memegang KTP, mengisi data pribadi secara benar dan lengkap, serta memiliki rekening bank atau akun pembayaran/dompet digital yang sah untuk keperluan pencairan dana. Sebagai bagian dari proses pendaftaran, Penyedia wajib membayar dana pendaftaran awal sebesar Rp25.000 (dua puluh lima ribu rupiah), dengan rincian Rp20.000 (dua puluh ribu rupiah) dicatat sebagai Deposit Penyedia dan Rp5.000 (lima ribu rupiah) dialokasikan sebagai biaya program akuisisi/rujukan Penyedia serta tidak termasuk dalam saldo Deposit Penyedia. Deposit Penyedia merupakan dana jaminan keikutsertaan dalam ekosistem HoreHero dan dapat dikembalikan sesuai syarat, prosedur, dan ketentuan pengembalian deposit yang berlaku, sepanjang Penyedia tidak memiliki kewajiban, transaksi, sengketa, atau kewajiban pembayaran lain yang belum diselesaikan."
        )
        ProviderTermSection(
            "Pasal 3 - Perlindungan Data Pribadi",
            "Data identitas seperti NIK, foto KTP, swafoto bersama KTP, nomor rekening, dan data pribadi lainnya akan diproses dan disimpan menggunakan sistem keamanan HoreHero sesuai ketentuan yang berlaku. HoreHero menjaga kerahasiaan data pribadi Penyedia dan tidak mempublikasikan, menjual, atau memberikan data pribadi kepada pihak lain tanpa dasar yang sah, kecuali diperlukan untuk penyelenggaraan layanan, verifikasi identitas melalui mitra resmi HoreHero, pemrosesan pembayaran, pemenuhan kewajiban hukum, atau berdasarkan permintaan yang sah dari instansi atau aparat yang berwenang."
        )
        // The 10% to 5% commission range is display text only; nothing in this file reads or
        // computes it.
        ProviderTermSection(
            "Pasal 4 - Komisi Platform",
            "Penyedia menyetujui bahwa HoreHero berhak mengenakan komisi atas setiap transaksi yang berhasil diselesaikan melalui aplikasi. Besaran komisi Penyedia ditentukan berdasarkan jumlah transaksi berhasil dan tingkat performa Penyedia, dengan skema bertingkat mulai dari 10% dan dapat turun secara bertahap hingga minimum 5%. Penurunan komisi dapat mempertimbangkan jumlah transaksi berhasil, rating, tingkat penyelesaian pekerjaan, tingkat pembatalan, pengaduan pelanggan, HeroScore, serta indikator performa lainnya yang ditetapkan HoreHero. HoreHero berhak menyesuaikan struktur, persyaratan, dan besaran komisi dengan memberikan pemberitahuan melalui aplikasi atau media resmi HoreHero."
        )
        ProviderTermSection(
            "Pasal 5 - Hak dan Kewajiban Penyedia",
            "Penyedia wajib memberikan layanan secara profesional, sopan, aman, jujur, dan bertanggung jawab; menyelesaikan pekerjaan sesuai ruang lingkup, harga, waktu, dan kesepakatan yang telah disetujui dengan pengguna; memberikan informasi keahlian, pengalaman, harga, dan layanan secara benar; menjaga nama baik HoreHero; tidak melakukan penipuan atau manipulasi transaksi; tidak mengarahkan pengguna untuk melakukan transaksi di luar aplikasi dengan tujuan menghindari sistem, komisi, atau ketentuan HoreHero; serta menjaga keamanan dan kerahasiaan data pengguna yang diperoleh melalui aplikasi."
        )
        ProviderTermSection(
            "Pasal 6 - Larangan",
            "Penyedia dilarang menggunakan identitas atau dokumen palsu; menjual, memindahtangankan, meminjamkan, atau memberikan akses akun kepada pihak lain; melakukan transaksi fiktif atau manipulasi rating, ulasan, HeroScore, komisi, bonus, referral, maupun program HoreHero lainnya; melakukan penipuan, pemerasan, intimidasi, pelecehan, kekerasan, atau tindakan melawan hukum lainnya; menawarkan barang atau jasa yang bertentangan dengan hukum Republik Indonesia; serta menggunakan aplikasi HoreHero untuk perjudian, narkotika, pencucian uang, perdagangan manusia, eksploitasi, atau tindak pidana lainnya."
        )
        ProviderTermSection(
            "Pasal 7 - Tanggung Jawab Hukum",
            "Penyedia bertanggung jawab atas pelaksanaan, kualitas, keamanan, dan hasil pekerjaan yang dilakukan kepada pengguna sesuai dengan kesepakatan transaksi. Penyedia bertanggung jawab atas tindakan atau pelanggaran hukum yang dilakukan dalam pelaksanaan layanan. HoreHero dapat melakukan pemeriksaan, membatasi akses akun, menahan proses pencairan dana sesuai ketentuan yang berlaku, serta memberikan data atau informasi kepada aparat penegak hukum atau instansi berwenang apabila terdapat permintaan yang sah berdasarkan peraturan perundang-undangan."
        )
        ProviderTermSection(
            "Pasal 8 - Penangguhan dan Penutupan Akun",
            "HoreHero berhak memberikan peringatan, membatasi fitur, menurunkan tingkat visibilitas atau HeroScore, menangguhkan sementara, maupun menutup akun Penyedia apabila ditemukan data atau identitas yang tidak benar; pelanggaran terhadap syarat dan ketentuan; transaksi fiktif atau manipulatif; upaya menghindari sistem transaksi HoreHero; laporan pengguna yang setelah dilakukan pemeriksaan dinilai memiliki dasar yang memadai; penyalahgunaan program bonus, referral, sponsor, atau komisi; tindakan yang merugikan pengguna atau HoreHero; maupun pelanggaran terhadap peraturan perundang-undangan yang berlaku."
        )
        ProviderTermSection(
            "Pasal 9 - Perubahan Ketentuan",
            "HoreHero dapat memperbarui atau menyesuaikan syarat dan ketentuan ini dari waktu ke waktu berdasarkan kebutuhan operasional, pengembangan layanan, kebijakan bisnis, keamanan sistem, maupun perubahan peraturan perundang-undangan. Perubahan yang berlaku akan diinformasikan kepada Penyedia melalui aplikasi atau media resmi HoreHero sesuai ketentuan yang berlaku."
        )
        // Like the sponsor card's last section, this one names the agree button's label, so the
        // two must stay consistent.
        ProviderTermSection(
            "Pasal 10 - Persetujuan",
            "Dengan menekan tombol Saya Setuju, Penyedia menyatakan bahwa seluruh data dan informasi yang diberikan adalah benar dan dapat dipertanggungjawabkan; telah membaca, memahami, dan menyetujui seluruh syarat dan ketentuan Penyedia HoreHero; bersedia mematuhi kebijakan dan aturan yang berlaku; serta memahami bahwa pelanggaran terhadap ketentuan dapat mengakibatkan peringatan, pembatasan fitur, penangguhan, penutupan akun, kewajiban penyelesaian transaksi atau pembayaran, dan/atau tindakan hukum sesuai peraturan perundang-undangan yang berlaku."
        )
    }

}

/**
 * Provider counterpart of sponsorTermsAgreeItem; it forwards onAgree unchanged to the shared
 * button.
 */
@Composable
internal fun LazyItemScope.providerTermsAgreeItem(onAgree: () -> Unit) = AgreeButton(onAgree)

/**
 * Same 24 dp bottom spacer as the sponsor list, keeping the two screens' bottom gaps equal.
 */
@Composable
internal fun LazyItemScope.providerTermsBottomSpaceItem() = Spacer(Modifier.height(24.dp))
